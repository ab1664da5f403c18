/*
 * Shows each adapter item as a child view in one horizontal row, with child index equal to adapter
 * position. setAdapter and the data observer both go through rebuildChildren, which rebinds items
 * and requests layout. onLayout sums the measured widths into mMaxOffsetX and places the children
 * shifted left by mOffsetX. Drags, flings and setSelection all move content through
 * scrollContentTo, which shifts the children without a new layout.
 */
package uikit.component.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A horizontally scrolling list for short lists (filters): every item has a child view, laid out
 * side by side and moved by drag and fling. A tap on an item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Pixels the content is scrolled left, kept within 0..mMaxOffsetX.
     */
    private int mOffsetX;
    /**
     * How far the content reaches beyond the padded view width, at least 0. It is set only in
     * onLayout, so it is 0 before the first layout and no scroll can move the row until then.
     */
    private int mMaxOffsetX;
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildChildren();
        }

        @Override
        public void onInvalidated() {
            rebuildChildren();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so a touch catches the row; returning true lets the
                // detector go on to report this gesture's scrolls and taps.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so a 12 px drag to the left
                // adds 12 to the offset.
                scrollContentTo(mOffsetX + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a leftward swipe has a negative velocityX but must
                // raise the offset; the fling is bounded to 0..mMaxOffsetX.
                mScroller.fling(mOffsetX, 0, (int) -velocityX, 0, 0, mMaxOffsetX, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Child bounds already include the scroll shift, so the touch point is
                    // compared directly. The child index is the adapter position because
                    // rebuildChildren adds item i at index i.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                            && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // The offset is reset and old children are dropped, so the new adapter starts at the left
        // end and is never handed the previous adapter's views as convert views.
        mOffsetX = 0;
        removeAllViewsInLayout();
        rebuildChildren();
    }

    /**
     * Binds every item again, handing each old child back to the adapter as its convert view.
     */
    private void rebuildChildren() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View child = mAdapter.getView(i, old, this);
            // When the adapter reuses the convert view, that view stays in place; otherwise the
            // new view replaces the old one at the same index.
            if (child != old) {
                if (old != null) {
                    removeViewInLayout(old);
                }
                LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, i, lp, true);
            }
        }
        while (getChildCount() > count) {
            removeViewInLayout(getChildAt(getChildCount() - 1));
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec;
            if (lp.height >= 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else {
                int available = heightSize - getPaddingTop() - getPaddingBottom();
                childHeightSpec = MeasureSpec.makeMeasureSpec(available,
                        lp.height == LayoutParams.MATCH_PARENT && heightMode == MeasureSpec.EXACTLY
                                ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }
            child.measure(childWidthSpec, childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Wrap height is the tallest child plus padding. For example, with AT_MOST 100 and padding
        // of 10 and 10, a 50 px child gives 70, while a child fixed at 120 px gives 140, clamped
        // to 100.
        int height = heightMode == MeasureSpec.EXACTLY ? heightSize
                : maxHeight + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            contentWidth += getChildAt(i).getMeasuredWidth();
        }
        // For example, three 100 px children in a 220 px view with 10 px padding on each side give
        // 300 - 200 = 100 as the furthest scroll.
        mMaxOffsetX = Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
        mOffsetX = Math.max(0, Math.min(mOffsetX, mMaxOffsetX));
        int x = getPaddingLeft() - mOffsetX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            child.layout(x, getPaddingTop(), x + w, getPaddingTop() + child.getMeasuredHeight());
            x += w;
        }
    }

    private void scrollContentTo(int offsetX) {
        int target = Math.max(0, Math.min(offsetX, mMaxOffsetX));
        // Children are moved by the difference instead of a new layout. Going from offset 20 to 50
        // gives dx = -30, which shifts every child 30 px left, to where onLayout would place them.
        int dx = mOffsetX - target;
        if (dx != 0) {
            mOffsetX = target;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetLeftAndRight(dx);
            }
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollContentTo(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before the children do, so a drag that starts on a
        // clickable item still scrolls the row; the event counts as handled if either side handled
        // it.
        boolean handled = mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) || handled;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls the item at the position to the start.
     */
    @Override
    public void setSelection(int position) {
        if (position >= 0 && position < getChildCount()) {
            // Turns the child's on-screen left back into a content position: left 160, padding 10
            // and offset 50 give 200. scrollContentTo clamps this to mMaxOffsetX, so items near
            // the end stop short of the start.
            scrollContentTo(getChildAt(position).getLeft() - getPaddingLeft() + mOffsetX);
        }
    }
}
