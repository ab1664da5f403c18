/*
 * Implements a horizontal slide selector. A FrameLayout stacks three children: an observable
 * horizontal scroll view holding a LinearLayout row of item wrappers, a marker image centered at
 * the top, and a full-size mask view. setData copies item names, and build inflates one view per
 * item and posts a measurement for each; once every item is measured, calculateAfterDataPrepared
 * sizes the wrappers, pads the row so the end items can reach the center, and picks an initial
 * scroll. While the row scrolls, items are restyled by their distance from the item under the
 * center. A debounced runnable then snaps to the nearest item, with mIsUserTrigger, mIsTouching
 * and mIsAutoAdjusting coordinating these callbacks.
 */
package uikit.component.view.slideselector;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import com.zenrinex.madv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Slide selector
 * 
 */
public class SlideSelector extends FrameLayout implements ScrollViewListener {
    private static final String TAG = SlideSelector.class.getCanonicalName();
    /**
     * MODE_* decide in calculateAfterDataPrepared whether every item gets the widest width or
     * keeps its own; INIT_* decide where the row scrolls once data is prepared.
     */
    public static final int MODE_FIX = 0, // every item takes the widest item's width
            MODE_AUTO = 1, // follow the content i.e. wrap_content
            INIT_START = 0, INIT_MIDDLE = 1, INIT_END = 2;
    /**
     * These are field defaults only; init overwrites both from the styled attributes.
     */
    private int mMode = 0;
    private int mInitMode = 1;
    /**
     * Counts the item measurement runnables that have run; when it reaches mSize the layout
     * calculation starts. build resets it to zero.
     */
    private int mCurCalCount;
    /**
     * Pixel gap between neighbouring items, drawn as a transparent divider and added into
     * mTotalWidth.
     */
    private int mItemPadding;

    private Drawable mBrakeBlockDrawable;
    private Drawable mIndicatorDrawable;
    private OnDataListener mOnDataListener;// listener for the item selected
    private LayoutInflater mInflater;
    /**
     * Last scroll offset handled, so repeated callbacks with an unchanged x are skipped.
     */
    private int mCurrentX;
    private List<ItemInfo> mItemInfoList;
    private OverScroller mScroller;
    private int mItemLayoutResId;

    /**
     * Index of the last snapped item, -1 until one is selected; used to skip restyling scrolls and
     * the initial scroll.
     */
    private int mCurrentIndex = -1;
    /**
     * Text size in pixels taken from the first inflated item; the item under the center gets this
     * size.
     */
    private float mInitTextSize;

    private int mTextSizeStepValue = 4;
    private int mTextSizeStepCount = 4;
    private float mAlphaStepValue = 0.2f;
    private int mAlphaStepCount = 3;

    /**
     * Item count set by build; every loop uses it as its bound instead of the list size.
     */
    private int mSize;
    private boolean mIsDataPrepared;
    private float mDensity;

    private View mMaskView;
    private LinearLayout mLlItemContainer;
    private ObservableHorizontalScrollView mHorizontalScrollView;
    private float mScaledDensity;
    /**
     * True while a scroll was started by setCurrentIndex or an item click; the snap that follows
     * jumps without animation and does not notify the listener, and onItemSelected clears it.
     */
    private boolean mIsUserTrigger;
    /**
     * Set by the scroll view's touch listener from down/move until up/cancel; while true the stop
     * check keeps re-posting itself.
     */
    private boolean mIsTouching;
    private int mMaxItemH;
    private int mMaxItemW;
    private int mTotalWidth;
    /**
     * Set when the stop check starts a smooth snap, so that the next run of the check only clears
     * it instead of snapping again.
     */
    private boolean mIsAutoAdjusting;

    public SlideSelector(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int
            defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public SlideSelector(@NonNull Context context) {
        this(context, null);
    }

    public SlideSelector(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int
            oldx, int oldy) {
        if (mCurrentX != x) {
            onScrollChanged(x);
        }
    }

    private void onScrollChanged(int x) {
        mCurrentX = x;

        // Removing and re-posting debounces the stop check: it runs only after 50 ms without a new
        // scroll change.
        removeCallbacks(mCheckStopRunnable);

        updateWalkingItem(mCurrentX);

        postDelayed(mCheckStopRunnable, 50);
    }

    private int mWalkingByItemIndex = -1;

    private void updateWalkingItem(int x) {
        // middleX is the content x under the view's horizontal center, compared against wrapper x
        // in the row's coordinates, which include the left padding. Example: x 100 and width 400
        // give middleX 300, so a wrapper spanning 280 to 340 matches.
        int middleX = x + getWidth() / 2;
        final int size = mSize;
        for (int i = 0; i < size; i++) {
            ItemInfo info = mItemInfoList.get(i);
            float beginX = info.itemWrapper.getX();
            float endX = beginX + info.itemWrapper.getWidth();
            if (middleX >= beginX && middleX <= endX) {
                // Items are restyled only when the item under the center changes, not on every
                // pixel of scrolling.
                if (mWalkingByItemIndex != i) {
                    mWalkingByItemIndex = i;
                    onItemWalkingBy(mWalkingByItemIndex);
                }
                break;
            }
        }
    }

    private void onItemWalkingBy(int walkingBy) {
        Log.e(TAG, "mWalkingByItemIndex =-> " + walkingBy);

        final int size = mSize;
        for (int i = 0; i < size; i++) {
            // Every item layout must contain a TextView with id tv_name, or this cast and the
            // styling fail.
            TextView tv = (TextView) mItemInfoList.get(i).itemWrapper.findViewById(R.id.tv_name);
            float tSize = mInitTextSize;
            float aValue = 1;

            // Distance in items from the center item drives both reductions, capped by the step
            // counts. Example: base 40 px, step 4, count 4: distance 2 gives 32 px and distance 6
            // gives 24 px; alpha step 0.2 with count 3 gives 0.6 at distance 2 and 0.4 at distance
            // 5.
            int abs = Math.abs(i - walkingBy);

            tSize -= (abs < mTextSizeStepCount ? abs : mTextSizeStepCount) * mTextSizeStepValue;
            aValue -= (abs < mAlphaStepCount ? abs : mAlphaStepCount) * mAlphaStepValue;

            foundation.activeandroid.util.Log.e("Robin", "index =-> " + i + ", textSize =-> " +
                    tSize + ", alphaValue =-> " + aValue);

            applyTextSize(tv, tSize);
            applyItemAlpha(mItemInfoList.get(i).itemWrapper, aValue);
        }

    }

    /**
     * Runs 50 ms after the last scroll change; it ends an auto-adjust, waits out a finger still
     * down, or snaps to the item nearest the center.
     */
    private Runnable mCheckStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsAutoAdjusting) {
                mIsAutoAdjusting = false;
            } else if (mIsTouching) {
                removeCallbacks(mCheckStopRunnable);
                postDelayed(mCheckStopRunnable, 50);

            } else {
                // Reads the real scroll offset, since the last callback may not match where
                // scrolling stopped.
                mCurrentX = mHorizontalScrollView.getScrollX();
                Log.e(TAG, "Stoppppppppppppppp =-> " + mCurrentX);

                int curMiddleScrollX = mCurrentX + getWidth() / 2;
                int minDelta = Integer.MAX_VALUE;
                int index = 0;
                final int size = mSize;
                for (int i = 0; i < size; i++) {
                    ItemInfo info = mItemInfoList.get(i);
                    int itemMiddleX = (int) (info.itemWrapper.getX() + (info.w) / 2);

                    // Strict comparison keeps the lower index when two items are equally near the
                    // center.
                    if (Math.abs(curMiddleScrollX - itemMiddleX) < minDelta) {
                        minDelta = Math.abs(curMiddleScrollX - itemMiddleX);
                        index = i;
                    }
                }

                ItemInfo info = mItemInfoList.get(index);
                int destX;
                // The first item maps straight to offset 0. Otherwise the item is centered:
                // wrapper x 500, width 60 and view width 400 give 500 + 30 - 200 = 330.
                if (0 == index) {
                    destX = 0;
                } else {
                    destX = (int) (info.itemWrapper.getX() + (info.w) / 2 - getWidth() / 2);
                }

                Log.e(TAG, "smoothScrollTo =-> " + destX);
                // Negative destinations are ignored and no selection is reported.
                if (destX >= 0) {
                    // User-triggered moves jump at once; otherwise the snap animates, marks
                    // auto-adjusting and re-checks after 250 ms.
                    if (mIsUserTrigger) {
                        mHorizontalScrollView.scrollTo(destX, 0);
                    } else {
                        mIsAutoAdjusting = true;
                        mHorizontalScrollView.smoothScrollTo(destX, 0);
                        postDelayed(this, 250);
                    }
                    // Selection is reported as soon as the snap starts, before a smooth scroll
                    // finishes.
                    onItemSelected(index);
                }
            }
        }
    };

    /**
     * Stores the index; when the selection came from setCurrentIndex or a click the flag is
     * consumed and the listener is not called, so only scroll-driven snaps reach onItemSelected.
     */
    private void onItemSelected(int index) {
        mCurrentIndex = index;
        Log.e(TAG, "onItemSelected =-> " + index + ", mIsUserTrigger =-> " + mIsUserTrigger);
        if (mIsUserTrigger) {
            mIsUserTrigger = false;
        } else {
            if (null != mOnDataListener) {
                mOnDataListener.onItemSelected(index);
            }
        }
    }

    public void setOnItemSelectedListener(OnDataListener listener) {
        this.mOnDataListener = listener;
    }

    public interface OnNotEnabledListener {

    }

    /**
     * 设置默认选中的项
     * 
     * @param index 选中项的索引,从0开始.
     */
    public void setCurrentIndex(final int index) {
        // Set before scrolling so that the snap following this scroll jumps and stays silent.
        mIsUserTrigger = true;
        setCurrentIndexInternal(index, false);
    }

    private void setCurrentIndexInternal(final int index, final boolean smooth) {
        // Throws for any out-of-range index, including every index before setData, when mSize is
        // 0.
        if (index < 0 || index >= mSize)
            throw new IllegalArgumentException("illegal index !!");
        ItemInfo info = mItemInfoList.get(index);
        // Before layout a zero left, item width or view width means positions are unknown; the
        // flag is cleared and nothing scrolls. A wrapper whose left is 0 is always treated this
        // way.
        if (info.itemWrapper.getLeft() == 0 || info.w == 0 || getWidth() == 0) {
            mIsUserTrigger = false;
            return;// not prepared yet
        }

        // Example: left 500, width 60 and view width 400 give 330, and the scroll goes to 331.
        int destX = info.itemWrapper.getLeft() + info.w / 2 - getWidth() / 2;

        // Re-selecting the current index causes no scroll, so the items are restyled directly and
        // the flag is cleared here.
        if (mCurrentIndex == index) {
            onItemWalkingBy(index);
            mIsUserTrigger = false;
        } else {
            if (smooth) {
                mHorizontalScrollView.smoothScrollTo(destX + 1, 0);
            } else {
                mHorizontalScrollView.scrollTo(destX + 1, 0);
            }
        }
    }

    /**
     * getTextSize returns pixels while the animated textSize property takes scaled units, so both
     * ends are divided by scaledDensity: 40 px at scaledDensity 2 animates from 20. Nothing
     * animates when the size is already equal.
     */
    private void applyTextSize(TextView tv, float size) {
        float cS = tv.getTextSize();
        if (cS != size) {
            ObjectAnimator.ofFloat(tv, "textSize", cS / mScaledDensity, size / mScaledDensity)
                    .setDuration(100).start();
        }
    }

    /**
     * Fades the wrapper over 100 ms, only when its alpha differs from the target.
     */
    private void applyItemAlpha(View tv, float alpha) {
        float cA = tv.getAlpha();
        if (cA != alpha) {
            tv.animate().alpha(alpha).setDuration(100).start();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Reads attributes by index into the SlideSelector styleable, then adds the children in order:
     * scroll view, marker, mask. Because the mask is added last it lies on top and sees touches
     * first.
     */
    private void init(AttributeSet attrs) {

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        mScaledDensity = displayMetrics.scaledDensity;
        mDensity = displayMetrics.density;
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SlideSelector);

        mMode = ta.getInt(0, 0);
        mItemPadding = ta.getDimensionPixelSize(2, 0);

        mInitMode = ta.getInt(1, INIT_MIDDLE);
        mTextSizeStepCount = ta.getInt(5, 4);
        mAlphaStepCount = ta.getInt(3, 4);
        mTextSizeStepValue = ta.getInt(6, 4);
        mAlphaStepValue = ta.getFloat(4, 0.2f);

        mBrakeBlockDrawable = ta.getDrawable(7);
        mIndicatorDrawable = ta.getDrawable(8);
        // 自定义item的布局文件resId
        mItemLayoutResId =
                ta.getResourceId(9, R.layout.item_slide_selector);

        ta.recycle();
        if (null == mBrakeBlockDrawable)
            mBrakeBlockDrawable = ContextCompat
                    .getDrawable(getContext(), R.drawable.img_slide_selector_brake_block);
        // Without an indicator attribute, a filled grey circle 3 dp across is used.
        if (null == mIndicatorDrawable) {
            OvalShape ovalShape = new OvalShape();
            ShapeDrawable drawable = new ShapeDrawable(ovalShape);
            drawable.setIntrinsicHeight((int) (3 * mDensity));
            drawable.setIntrinsicWidth((int) (3 * mDensity));
            drawable.getPaint().setColor(Color.GRAY);
            drawable.getPaint().setStyle(Paint.Style.FILL);
            mIndicatorDrawable = drawable;
        }
        mItemInfoList = new ArrayList<>();

        mHorizontalScrollView = new ObservableHorizontalScrollView(getContext());
        mHorizontalScrollView.setHorizontalScrollBarEnabled(false);
        // Returns false so the scroll view still scrolls; the listener only records whether a
        // finger is down.
        mHorizontalScrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        mIsTouching = true;
                        Log.e(TAG, "onTouch true");
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mIsTouching = false;
                        Log.e(TAG, "ACTION_CANCEL onTouch false=====");
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        mHorizontalScrollView.setScrollViewListener(this);
        mLlItemContainer = new LinearLayout(getContext());
        mHorizontalScrollView.addView(mLlItemContainer);

        int _3dp = (int) (3 * mDensity);
        LayoutParams lpScrollView = new LayoutParams(-1, -2);
        // Pushes the scroll view below the marker: the marker's height plus its 3 dp top and
        // bottom margins.
        lpScrollView.topMargin = mBrakeBlockDrawable.getIntrinsicHeight() +
                _3dp * 2;

        addView(mHorizontalScrollView, lpScrollView);

        ImageView ivCursor = new ImageView(getContext());
        ivCursor.setImageDrawable(mBrakeBlockDrawable);
        LayoutParams lp = new LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(_3dp, _3dp, _3dp, _3dp);
        addView(ivCursor, lp);

        mInflater = LayoutInflater.from(getContext());

        // When disabled and a listener is set, the mask consumes ACTION_DOWN and reports
        // onNotEnabled; in every other case it returns false and the touch passes to the views
        // below.
        mMaskView = new View(getContext());
        mMaskView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!isEnabled()) {
                    if (null != mOnDataListener && event.getAction() == MotionEvent.ACTION_DOWN) {
                        mOnDataListener.onNotEnabled();
                        return true;
                    }
                }
                return false;
            }
        });
        addView(mMaskView, new LayoutParams(-1, -1));
    }

    /**
     * Replaces all items, copying only names; build throws if the list is empty.
     */
    public void setData(List<Item> itemList) {

        mItemInfoList.clear();

        for (Item item : itemList) {
            ItemInfo info = new ItemInfo();
            info.name = item.name;
            mItemInfoList.add(info);
        }

        build();
    }

    private void build() {
        // in case of calling setData multiple times, remove all prev views
        mSize = mItemInfoList.size();
        if (mSize < 1)
            throw new IllegalArgumentException("no data !!");

        mLlItemContainer.removeAllViews();

        if (mItemPadding > 0) {
            mLlItemContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            // A transparent divider whose intrinsic width is mItemPadding puts a gap only between
            // items, never before the first or after the last.
            mLlItemContainer.setDividerDrawable(new ColorDrawable(Color.TRANSPARENT) {
                @Override
                public int getIntrinsicWidth() {
                    return mItemPadding;
                }
            });
        } else {
            mLlItemContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }

        // Reset because calculateAfterDataPrepared accumulates into these fields.
        mMaxItemH = 0;
        mMaxItemW = 0;
        mTotalWidth = 0;
        mCurCalCount = 0;

        for (int i = 0; i < mSize; i++) {
            final ItemInfo info = mItemInfoList.get(i);
            final FrameLayout wrapper = new FrameLayout(getContext());
            LayoutParams lp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;

            info.item = inflateItemView();
            info.item.itemTv.setText(info.name);

            final View view = info.item.view;
            wrapper.addView(view, lp);
            final int finalI = i;
            // A tap scrolls smoothly to this item as a user-triggered move.
            wrapper.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIsUserTrigger = true;
                    setCurrentIndexInternal(finalI, true);
                }
            });

            info.itemWrapper = wrapper;

            // measure each item once it has been laid out
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Posted runnables run after layout, so these are measured sizes; the last one
                    // to run starts the layout calculation.
                    info.w = view.getWidth();
                    info.h = view.getHeight();
                    mCurCalCount++;

                    if (mCurCalCount == mSize)
                        calculateAfterDataPrepared();
                }
            });

            mLlItemContainer.addView(wrapper);
        }

    }

    // should call after view measure complete
    private void calculateAfterDataPrepared() {
        // Sums widths and finds the largest width and height over the measured items.
        for (ItemInfo info : mItemInfoList) {
            mMaxItemW = Math.max(info.w, mMaxItemW);
            mMaxItemH = Math.max(info.h, mMaxItemH);
            mTotalWidth += info.w;
        }

        if (mMode == MODE_FIX) {
            // Example: widest item 80, five items, padding 10 give 80 * 5 + 4 * 10 = 440.
            mTotalWidth = mMaxItemW * mSize + (mSize > 1 ? mSize - 1 : 0) * mItemPadding;

            for (ItemInfo info : mItemInfoList) {
                info.w = mMaxItemW;
                info.h = mMaxItemH;
            }
        } else if (mMode == MODE_AUTO) {
            mTotalWidth = mTotalWidth + (mSize > 1 ? mSize - 1 : 0) * mItemPadding;

            for (ItemInfo info : mItemInfoList) {
                info.h = mMaxItemH;
            }
        }

        // set the item view wrapper layout params
        for (ItemInfo info : mItemInfoList) {
            // Wrappers are resized to the computed size, requesting layout only when the size
            // changes.
            ViewGroup.LayoutParams lp = info.itemWrapper.getLayoutParams();
            if (lp.height != info.h || lp.width != info.w) {
                lp.width = info.w;
                lp.height = info.h;
                info.itemWrapper.requestLayout();
            }
        }

        int w = getWidth();
        ItemInfo first = mItemInfoList.get(0);
        ItemInfo last = mItemInfoList.get(mSize - 1);
        // Padding of half the free width lets the end items reach the center: view width 400 and
        // first width 80 give 160.
        int pLeft = (w - first.w) / 2;
        int pRight = (w - last.w) / 2;
        mTotalWidth = mTotalWidth + pLeft + pRight;
        mLlItemContainer.setPadding(pLeft, mLlItemContainer.getPaddingTop(), pRight,
                mLlItemContainer.getPaddingBottom());

        int destX = 0;

        switch (mInitMode) {
            case INIT_START:
                // The start position is a single pixel past zero.
                destX = 1;
                break;
            case INIT_MIDDLE:
                // Odd counts pick the middle item and even counts the lower of the two middles: 5
                // gives 2 and 4 gives 1.
                int destIndex = mSize / 2 - (1 - mSize % 2);
                ItemInfo info;
                int curW;
                // Adds left padding, then each earlier item's width plus padding, then half the
                // target's width, minus half the view. Example: padding 160, widths 80, gap 10,
                // index 2: 160 + 90 + 90 + 40 - 200 = 180.
                destX = destX + pLeft;
                for (int i = 0; i <= destIndex; i++) {
                    info = mItemInfoList.get(i);
                    curW = info.w;

                    if (i == destIndex) {
                        destX = destX + curW / 2;
                    } else {
                        destX = destX + curW + mItemPadding;
                    }
                }
                destX = destX - getWidth() / 2;

                break;
            case INIT_END:
                // Scrolls to the total padded width minus half the view width.
                destX = mTotalWidth - getWidth() / 2;
                break;
        }

        final int finalDestX = destX;
        mHorizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                mIsDataPrepared = true;

                // Without a listener the initial scroll runs only if no index was selected; with a
                // listener, onDataPrepared is called instead and no initial scroll happens here.
                if (mOnDataListener == null) {
                    if (mCurrentIndex == -1)
                        mHorizontalScrollView.scrollTo(finalDestX, 0);
                } else {
                    mOnDataListener.onDataPrepared();
                }
            }
        });

    }

    private ItemView inflateItemView() {
        ItemView itemView = new ItemView();
        // Inflated with no parent; the layout must contain tv_name and view_indicator.
        View view = mInflater.inflate(mItemLayoutResId, null);
        itemView.view = view;
        itemView.itemTv = (TextView) view.findViewById(R.id.tv_name);
        itemView.itemIndicator = view.findViewById(R.id.view_indicator);

        // get init text size from inflated text view
        if (mInitTextSize == 0)
            mInitTextSize = itemView.itemTv.getTextSize();

        applyTextSize(itemView.itemTv, mInitTextSize);

        itemView.itemIndicator.setBackgroundDrawable(mIndicatorDrawable);

        return itemView;
    }

    /**
     * Per-item state: name, measured then adjusted size, its wrapper and its inflated views.
     */
    private class ItemInfo {
        String name;
        int w;
        int h;
        FrameLayout itemWrapper;
        ItemView item;
    }

    /**
     * Holds the inflated item root plus its name text and indicator views.
     */
    public class ItemView {
        View view;
        TextView itemTv;
        View itemIndicator;
    }
}
