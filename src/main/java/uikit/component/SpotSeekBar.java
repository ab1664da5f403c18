/*
 * A custom horizontal seek bar view that draws a three-layer progress drawable, then optional
 * coloured markers called spots at fractional positions, then a thumb. Progress is an int kept in
 * 0..mMax. The setters and touch tracking update mProgress, invalidate, and report through
 * refreshProgress, which skips repeated values by comparing against mLastProgress. A drag starts
 * on ACTION_DOWN, and MOVE and UP map the touch x to progress. When spots are shown and
 * mUserOpSlop is positive, that progress snaps to the nearest spot within that many pixels. Spots
 * are kept sorted by percent, so drawing can merge neighbours that lie closer than mSpotMixSlop
 * pixels into one rounded bar.
 */
package uikit.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.zenrinex.madv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * seekbar with spot function
 */

public class SpotSeekBar extends View {

    /**
     * Snapping to a spot happens only when this pixel distance is positive; init reads it from the
     * styled attributes with a default of 0.
     */
    private int mUserOpSlop; // lock slop for user operation

    /**
     * Set only in init; when true and mSpotMixSlop is positive, neighbouring spots closer than
     * that slop are drawn as one stretched bar.
     */
    private boolean mSpotMix;

    private int mSpotMixSlop;

    private boolean mIsDragging;
    /**
     * Kept sorted ascending by percent after every change; drawing and tracking iterate only up to
     * the cached mSpotSize, so both must change together.
     */
    private List<Spot> mSpotList;

    private int mSpotSize;

    /**
     * Half of the smaller of the thumb's intrinsic width and the bar height, recomputed in
     * updateDrawableBounds; e.g. thumb 20 and bar 6 give 3.
     */
    private float mSpotRadius;

    private Paint mSpotPaint;

    /**
     * Reused for every spot so drawing allocates nothing; left and top stay 0 because the canvas
     * is translated to each spot before drawing.
     */
    private RectF mTempSpotRect;
    /**
     * Copied once in init; all layout and touch math uses these copies rather than the live
     * padding values.
     */
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mPaddingTop;
    private int mPaddingBottom;
    /*
     * layers
     */
    private Drawable mThumb;
    private LayerDrawable mProgressDrawable;
    private int mProgress;
    /**
     * Starts at -1, which progress can never equal once clamped, so the first real change always
     * reaches the listener.
     */
    private int mLastProgress = -1;
    private int mSecondaryProgress;
    private int mMax = 100;
    /**
     * Default height in raw pixels, replaced by the dimension attribute when it is present.
     */
    private int mBarHeight = 6;
    private OnSeekBarChangeListener mOnSeekBarChangeListener;

    private int mMinWidth;

    private int mMinHeight;

    private boolean mShowSpot = false;

    /**
     * Orders spots ascending by percent; equal percents compare as 0, and Collections.sort is
     * stable, so such spots keep their insertion order.
     */
    private Comparator<Spot> mSpotComparator = new Comparator<Spot>() {
        @Override
        public int compare(Spot lhs, Spot rhs) {
            if (lhs.percent < rhs.percent) {
                return -1;
            } else if (lhs.percent > rhs.percent) {
                return 1;
            }
            return 0;
        }
    };

    public SpotSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpotSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The progress drawable is set before the thumb, so the bounds update inside
     * setProgressDrawable sees a null thumb and does nothing; real bounds come later from
     * onSizeChanged.
     */
    private void init(Context context, AttributeSet attrs) {
        // attribute indices within R.styleable.SpotSeekBar
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpotSeekBar);
        mMax = a.getInt(0, mMax);
        // Progress is later divided by mMax, so a zero or negative max from attributes falls back
        // to 100.
        if (mMax <= 0) mMax = 100;
        mProgress = a.getInt(1, 0);
        mSecondaryProgress = a.getInt(2, 0);
        mBarHeight = a.getDimensionPixelSize(8, mBarHeight);
        mShowSpot = a.getBoolean(5, false);
        mSpotMix = a.getBoolean(6, false);
        mSpotMixSlop = a.getDimensionPixelSize(7, 0);
        mUserOpSlop = a.getDimensionPixelSize(9, 0);

        Drawable progressDrawable = a.getDrawable(3);
        setProgressDrawable(progressDrawable);
        Drawable thumb = a.getDrawable(4);
        setThumb(thumb);
        a.recycle();
        // Padding and minimum sizes are read after the super constructor has applied the XML
        // attributes, so they reflect what the layout declared.
        mPaddingLeft = getPaddingLeft();
        mPaddingRight = getPaddingRight();
        mPaddingTop = getPaddingTop();
        mPaddingBottom = getPaddingBottom();
        mMinWidth = getSuggestedMinimumWidth();
        mMinHeight = getSuggestedMinimumHeight();
    }

    private void setProgressDrawable(Drawable d) {
        // The instanceof check is false for null as well, so a missing progress drawable attribute
        // also throws here.
        if (!(d instanceof LayerDrawable)) throw new RuntimeException("only LayerDrawable instance can be set now !!");
        mProgressDrawable = (LayerDrawable) d;
        // Registering the callback lets the drawable's own invalidations redraw this view.
        d.setCallback(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            d.setLayoutDirection(getLayoutDirection());
        }

        if (d.isStateful()) {
            d.setState(getDrawableState());
        }
        updateDrawableBounds(getWidth(), getHeight());
        updateDrawableState();
    }

    private void updateDrawableState() {
        int[] state = getDrawableState();
        boolean changed = false;
        final Drawable progressDrawable = mProgressDrawable;
        if (progressDrawable != null && progressDrawable.isStateful()) {
            // Drawable.setState reports whether the appearance changed; only then is a redraw
            // requested.
            changed |= progressDrawable.setState(state);
        }

        if (changed) {
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // The equality test uses the raw argument before clamping. With max 100, setProgress(150)
        // stores 100; a second setProgress(150) passes the test and clamps again, but
        // refreshProgress sees no change and sends no callback.
        if (progress == mProgress) return;
        if (progress < 0) progress = 0;
        mProgress = progress > mMax ? mMax : progress;
        invalidate();
        // Programmatic changes are reported with fromUser false.
        refreshProgress(false);
    }

    public int getProgress() {
        return mProgress;
    }

    public void setSecondaryProgress(int progress) {
        if (progress == mSecondaryProgress) return;
        if (progress < 0) progress = 0;
        mSecondaryProgress = progress > mMax ? mMax : progress;
        invalidate();
        // refreshProgress compares only the primary progress, so changing the secondary value
        // alone never fires the listener.
        refreshProgress(false);
    }

    public int getSecondaryProgress() {
        return mSecondaryProgress;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDrawableBounds(w, h);
    }

    private void updateDrawableBounds(int w, int h) {
        if (mThumb != null) {
            // The bar spans the track between the thumb centre at 0 and at max. With width 300,
            // padding 10 each side and a 20 px thumb, the bar is 260 wide.
            w -= mPaddingRight + mPaddingLeft + mThumb.getIntrinsicWidth();
            mProgressDrawable.setBounds(0, 0, w, mBarHeight);
            int tw = mThumb.getIntrinsicWidth();
            mSpotRadius = tw > mBarHeight ? mBarHeight : tw;
            mSpotRadius /= 2;
        }
    }

    private void setThumb(Drawable thumb) {
        if (thumb != null) {
            thumb.setCallback(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && canResolveLayoutDirection()) {
                thumb.setLayoutDirection(getLayoutDirection());
            }
        }
        mThumb = thumb;
        invalidate();
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mThumb != null) {
            mThumb.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final Drawable thumb = mThumb;
        if (thumb != null && thumb.isStateful()) {
            if (thumb.setState(getDrawableState())) {
                invalidateDrawable(thumb);
            }
        }
    }

    public void drawThumb(Canvas canvas) {
        if (mThumb != null) {
            int count = canvas.save();
            // The thumb's left edge moves across width minus padding minus thumb width. With width
            // 300, padding 10 each side, a 20 px thumb and progress 50 of 100: track 260, offset
            // 130, left 140.
            int tw = mThumb.getIntrinsicWidth();
            int th = mThumb.getIntrinsicHeight();
            int w = getWidth() - tw - mPaddingLeft - mPaddingRight;
            float scale = 1.0f * mProgress / mMax;
            w = (int) (w * scale);
            int top = mPaddingTop;
            int left = mPaddingLeft + w;
            // The thumb sits at the top padding and is centred over the bar height only when it is
            // shorter than the bar.
            if (th < mBarHeight) {
                top += (mBarHeight - th) / 2;
            }
            canvas.translate(left, top);
            mThumb.setBounds(0, 0, tw, th);
            mThumb.draw(canvas);
            canvas.restoreToCount(count);
        }
    }

    private void drawProgress(Canvas canvas) {
        // Each of the background, secondaryProgress and progress layer ids must exist in the layer
        // drawable, because the found layers are drawn without a null check.
        Drawable bgDrawable = mProgressDrawable.findDrawableByLayerId(android.R.id.background);

        int top = (getHeight() - mBarHeight) / 2;
        // The bar is centred vertically in the view and starts half a thumb width in, so its ends
        // line up with the thumb centre at 0 and at max.
        int left = mPaddingLeft + mThumb.getIntrinsicWidth() / 2;
        int count = canvas.save();
        canvas.translate(left, top);
        bgDrawable.draw(canvas);
        bgDrawable = mProgressDrawable.findDrawableByLayerId(android.R.id.secondaryProgress);
        // Drawable levels run 0..10000; secondary 25 of max 100 gives level 2500, which a clip or
        // scale layer uses to show a quarter.
        int level = (int) (1f * mSecondaryProgress / mMax * 10000);
        bgDrawable.setLevel(level);
        bgDrawable.draw(canvas);
        bgDrawable = mProgressDrawable.findDrawableByLayerId(android.R.id.progress);
        level = (int) (1f * mProgress / mMax * 10000);
        bgDrawable.setLevel(level);
        bgDrawable.draw(canvas);

        canvas.restoreToCount(count);
    }

    private void drawSpot(Canvas canvas) {
        if (mShowSpot && mSpotSize > 0) {
            int tw = mThumb.getIntrinsicWidth();
            // A spot's x is paddingLeft plus half a thumb plus percent times the track, the same
            // point the thumb centre reaches at that fraction.
            float half = tw / 2f;

            int maxVSW = getWidth() - mPaddingLeft - mPaddingRight - tw;
            // getHeight()/2 is integer division; subtracting the radius centres the spot's circle
            // on the view's middle line.
            float startY = getHeight() / 2 - mSpotRadius;
            for (int i = 0; i < mSpotSize; i++) {
                Spot spot = mSpotList.get(i);
                // Merging walks forward while each consecutive pixel gap is under the slop. Track
                // 260, slop 10, percents 0.10, 0.13, 0.30: the gap 7.8 merges, the gap 44.2 stops,
                // so i becomes 1 and the loop moves on to 0.30. The bar starts at 0.10 in the
                // first spot's colour.
                if (mSpotMix && mSpotMixSlop > 0) {
                    spot.fromPercent = spot.percent;
                    spot.toPercent = 0;
                    for (int j = i + 1; j < mSpotSize; j++) {
                        Spot spotNext = mSpotList.get(j);
                        Spot spotPre = mSpotList.get(j - 1);
                        float abs = (spotNext.percent - spotPre.percent) * (maxVSW);
                        if (abs < mSpotMixSlop) {
                            spot.toPercent = spotNext.percent;
                            i = j;
                        } else {
                            i = j -1;
                            break;
                        }
                    }
                }
                float startX = (mPaddingLeft + half) + spot.percent * (maxVSW);
                int count = canvas.save();
                mSpotPaint.setColor(spot.color);
                canvas.translate(startX, startY);
                mTempSpotRect.right = mSpotRadius * 2;
                // A merged group is widened by the pixel span from the first to the last merged
                // percent; in the trace above that adds 7.8 px to the diameter.
                if (spot.fromPercent > 0 && spot.toPercent > 0) {
                    mTempSpotRect.right += (spot.toPercent - spot.fromPercent) * (maxVSW);
                }
                mTempSpotRect.bottom = mSpotRadius * 2;
                canvas.drawRoundRect(mTempSpotRect, mSpotRadius, mSpotRadius, mSpotPaint);
                canvas.restoreToCount(count);
            }

        }
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        // draw the progress be hand
        drawProgress(canvas);
        // draw the spot
        drawSpot(canvas);
        // draw the thumb be hand
        drawThumb(canvas);
    }

    private void refreshProgress(boolean isFromUser) {
        // Listener calls are suppressed whenever progress equals the last reported value, whatever
        // the source.
        if (mProgress == mLastProgress) return;

        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onProgressChanged(this, mProgress, isFromUser);
        }
        mLastProgress = mProgress;
    }

    @Override
    synchronized protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int thumbH = mThumb.getIntrinsicHeight();
        int tw = mThumb.getIntrinsicWidth();
        int dw = 0, dh = 0;

        // Desired height is the largest of thumb height, bar height and suggested minimum; desired
        // width is the thumb or minimum width. resolveSizeAndState then applies the parent's spec.
        dh = Math.max(thumbH, mBarHeight);
        dh = Math.max(dh, mMinHeight);
        dw = Math.max(tw, mMinWidth);

        dw += mPaddingLeft + mPaddingRight;
        dh += mPaddingTop + mPaddingBottom;

        setMeasuredDimension(resolveSizeAndState(dw, widthMeasureSpec, 0), resolveSizeAndState(dh, heightMeasureSpec, 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled view returns false so events go to other handlers; otherwise every event
            // is consumed.
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsDragging) {
                    trackTouchEvent(event);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    // UP tracks the release point before stopping, whereas CANCEL stops without
                    // tracking, so progress stays at the last MOVE position.
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                }
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }
                invalidate();
                break;
        }
        return true;
    }
    private void ensureSpotMaterials() {
        // The list is created lazily and wrapped with Collections.synchronizedList; the rect and
        // paint are created on first use of spots too.
        if (mSpotList == null) mSpotList = Collections.synchronizedList(new ArrayList<Spot>(3));
        if (mTempSpotRect == null) mTempSpotRect = new RectF();
        if (mSpotPaint == null) mSpotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * The given list is copied, nulls and unavailable spots are dropped, and the size is cached
     * before sorting. A null or empty argument leaves no spots.
     */
    public void setSpotList(List<Spot> spotList) {
        ensureSpotMaterials();
        mSpotList.clear();
        if (spotList != null && spotList.size() > 0) {
            mSpotList.addAll(spotList);
        }
        Iterator<Spot> iterator = mSpotList.iterator();
        while (iterator.hasNext()) {
            Spot spot = iterator.next();
            if (spot == null || !spot.available) {
                iterator.remove();
            }
        }
        mSpotSize = mSpotList.size();
        resortSpot();
        invalidate();
    }

    public void clearSpot() {
        // Does nothing while the cached size is 0, which also covers the case where the list was
        // never created.
        if (mSpotSize > 0) {
            mSpotList.clear();
            mSpotSize = 0;
            invalidate();
        }
    }

    public void addSpot(Spot spot) {
        // Null and unavailable spots are ignored before the list is created; each accepted add
        // re-sorts the whole list.
        if (spot == null || !spot.available) return;
        ensureSpotMaterials();
        mSpotList.add(spot);
        mSpotSize = mSpotList.size();
        resortSpot();
        invalidate();
    }

    private void resortSpot() {
        // sort the list by Comparator<Spot>
        Collections.sort(mSpotList, mSpotComparator);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mOnSeekBarChangeListener = l;
    }

    void onStartTrackingTouch() {
        // This flag gates MOVE and UP handling in onTouchEvent, so tracking only follows a DOWN.
        mIsDragging = true;
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStartTrackingTouch(this);
        }
    }

    void onStopTrackingTouch() {
        mIsDragging = false;

        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStopTrackingTouch(this);
        }
    }

    private void trackTouchEvent(MotionEvent event) {
        final int x = Math.round(event.getX());
        final int y = Math.round(event.getY());
        int tw = mThumb.getIntrinsicWidth();
        int half = tw / 2;
        int fromLeft = mPaddingLeft + half;
        // With width 300, padding 10 each side and a 20 px thumb: fromLeft 20, toRight 280, vsw
        // 260. A touch at x 150 gives (150-20)/260 = 0.5, which is progress 50 of 100.
        int toRight = getWidth() - mPaddingRight - half;
        if (x <= fromLeft) {
            mProgress = 0;
        } else if (x >= toRight) {
            mProgress = mMax;
        } else {
            int vsw = getWidth() - mPaddingLeft - mPaddingRight - tw;
            // transform the touch point to vsw
            float fpercent = (float) (x - fromLeft) / vsw;
            mProgress = (int) (mMax * fpercent);

            // check spot
            if (mShowSpot && mUserOpSlop > 0 && mSpotSize > 0) {
                float maxSlopSpotPercent = -1f, slop = -1f;
                // convert to vsw in screen
                int wvsw = (int) ((float) (mProgress * vsw) / mMax);
                for (int i = 0; i < mSpotSize; i++) {
                    Spot spot = mSpotList.get(i);
                    // convert the spot to vsw in screen
                    float currSpotInScreen = spot.percent * vsw;
                    float absSlop = Math.abs(currSpotInScreen - wvsw);
                    Log.e("SpotDebug", String.format("abs =-> %s", absSlop));
                    if (absSlop > mUserOpSlop) continue;
                    // The nearest spot within the slop wins; on a tie the earlier, lower-percent
                    // spot is kept.
                    if (slop < 0 || absSlop < slop) {
                        slop = absSlop;
                        maxSlopSpotPercent = spot.percent;
                    }
                }
                // need locate at spot
                if (maxSlopSpotPercent > 0) {
                    // The spot's fraction is truncated to an int progress: 0.52 at max 100 gives
                    // 52.
                    mProgress = (int) (maxSlopSpotPercent * mMax);
                }
            }
        }
        invalidate();
        refreshProgress(true);
    }

    private void startDrag(MotionEvent event) {
        // Pressed state and the thumb redraw come first, then the start callback, then tracking so
        // the down point sets progress at once. The parent is then asked not to intercept, so
        // scrolling containers don't take the drag.
        setPressed(true);

        if (mThumb != null) {
            invalidate(mThumb.getBounds()); // This may be within the padding region
        }

        onStartTrackingTouch();
        trackTouchEvent(event);
        attemptClaimDrag();
    }

    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean isInScrollingContainer() {
        // Walks the ancestor chain and returns true at the first ViewGroup that delays its
        // children's pressed state.
        boolean flag = false;
        ViewParent p = getParent();
        while (p != null && p instanceof ViewGroup) {
            if (((ViewGroup) p).shouldDelayChildPressedState()) {
                flag = true;
                break;
            }
            p = p.getParent();
        }
        Log.e("SpotDebug", String.format("isInScrollingContainer =-> %s", flag));
        return flag;
    }

    /**
     * A marker placed at ms/durationMs, valid only when 0 < ms < durationMs; e.g. 30000 of 120000
     * gives 0.25. Other input yields percent 0 and available false, so the list methods reject it.
     * fromPercent and toPercent are scratch values for merged drawing.
     */
    public static class Spot {
        private float fromPercent, toPercent;
        public final float percent;
        public int color = Color.WHITE;
        public boolean available;

        public Spot(long ms, long durationMs) {
            if (ms > 0 && durationMs > 0 && durationMs > ms) {
                percent = 1f * ms / durationMs;
                available = true;
                return;
            }
            percent = 0f;
            available = false;
        }
    }

    /**
     * onProgressChanged comes from setProgress with fromUser false and from touch tracking with
     * true; the start and stop callbacks bracket a drag.
     */
    public interface OnSeekBarChangeListener {
        /**
         *
         * @param seekBar
         *            The SeekBar whose progress has changed
         * @param progress
         *            The current progress level. This will be in the range 0..max.
         * @param fromUser
         *            True if the progress change was initiated by the user.
         */
        void onProgressChanged(SpotSeekBar seekBar, int progress, boolean fromUser);

        /**
         * Notification that the user has started a touch gesture. Clients may want to use this
         * to disable advancing the seekbar.
         * @param seekBar
         *            The SeekBar in which the touch gesture began
         */
        void onStartTrackingTouch(SpotSeekBar seekBar);

        /**
         * Notification that the user has finished a touch gesture. Clients may want to use this
         * to re-enable advancing the seekbar.
         * @param seekBar
         *            The SeekBar in which the touch gesture began
         */
        void onStopTrackingTouch(SpotSeekBar seekBar);
    }
}
