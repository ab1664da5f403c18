/*
 * Shows pages in a ViewPager with a circle indicator and advances them automatically on a timer.
 * The pager and indicator are looked up in onFinishInflate, so the layout must contain child views
 * with the ids pager and circle_indicator. Auto-scroll is one Runnable that re-posts itself every
 * mScrollInterval ms. enableAutoScroll always cancels it first and then schedules it only when
 * there are at least two pages. A touch on the pager pauses the cycle until the finger lifts, and
 * onDestroy cancels it for good.
 */
package uikit.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenrinex.madv.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import uikit.component.base.BasePagerAdapter;
import uikit.component.base.ILifeCycle;

public class BannerView extends RelativeLayout implements ILifeCycle {

    /**
     * Public gravity values that setIndicatorGravity maps onto RelativeLayout alignment rules.
     */
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Gravity {
    }

    /**
     * Default gap of 5000 ms between automatic page changes, applied in initViews.
     */
    private final long DEFAULT_INTERVAL = 5000L;
    private long mScrollInterval;
    private ViewPager mPager;
    private CircleIndicator mPagerIndicator;

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        removeCallbacks(mScrollRunnable);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * The initializer runs before any constructor body, so CENTER is already set when
     * onFinishInflate applies it.
     */
    private @Gravity int mIndicatorGravity = CENTER;

    private void initViews() {
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerIndicator = (CircleIndicator) findViewById(R.id.circle_indicator);
        setIndicatorGravity(mIndicatorGravity);
        setInterval(DEFAULT_INTERVAL);
        // Pauses on ACTION_DOWN and resumes on UP or CANCEL, so the banner never flips while the
        // user drags. Returning false leaves the event to the ViewPager so swiping still works.
        mPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        enableAutoScroll(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        enableAutoScroll(true);
                        break;
                }
                return false;
            }
        });
    }

    public void enableAutoScroll(boolean b) {
        // Cancelling first keeps at most one pending post. Without it, repeated calls would start
        // several chains and speed up the scrolling.
        removeCallbacks(mScrollRunnable);
        if (b && mPager != null && mPager.getAdapter() != null && mPager.getAdapter().getCount() > 1)
            postDelayed(mScrollRunnable, mScrollInterval);
    }

    private Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Advances one page and wraps to 0 past the last page. Then it re-posts itself, so it
            // keeps running until removeCallbacks cancels it.
            int curPos = mPager.getCurrentItem();
            ++curPos;
            if (curPos >= mPager.getAdapter().getCount())
                curPos = 0;
            // Wrapping back to the first page animates only when there are at most 3 pages. For
            // example, with 5 pages the pager goes from 4 to 0 with a jump instead of sliding back
            // across four pages.
            if (curPos == 0) {// 从后面滑到第一个
                mPager.setCurrentItem(curPos, mPager.getAdapter().getCount() <= 3);
            } else {
                mPager.setCurrentItem(curPos);
            }
            postDelayed(mScrollRunnable, mScrollInterval);
        }
    };

    /**
     * Only later posts use the new interval. A post already queued keeps the old delay.
     */
    public void setInterval(long interval) {
        this.mScrollInterval = interval;
    }

    public void setIndicatorGravity(@Gravity int gravity) {
        this.mIndicatorGravity = gravity;
        // Passing 0 as the anchor removes a rule, so all three are cleared before the chosen one
        // is added. Otherwise switching from LEFT to RIGHT would leave both rules set.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPagerIndicator.getLayoutParams();
        int realGravity = -1;
        switch (gravity) {
            case LEFT:
                realGravity = ALIGN_PARENT_LEFT;
                break;
            case CENTER:
                realGravity = CENTER_HORIZONTAL;
                break;
            case RIGHT:
                realGravity = ALIGN_PARENT_RIGHT;
                break;
        }
        lp.addRule(ALIGN_PARENT_LEFT, 0);
        lp.addRule(CENTER_HORIZONTAL, 0);
        lp.addRule(ALIGN_PARENT_RIGHT, 0);
        lp.addRule(realGravity);
        mPagerIndicator.requestLayout();
    }

    /**
     * Stops scrolling before the swap, so the runnable never runs against a half-replaced adapter.
     * It then resets to page 0 and restarts the timer, and enableAutoScroll skips that restart
     * when there is only one page.
     */
    public void setAdapter(BasePagerAdapter adapter) {
        enableAutoScroll(false);
        mPager.setAdapter(adapter);
        mPagerIndicator.setViewPager(mPager);
        int N = adapter.getCount();
        // With zero or one page the indicator is hidden, since there is nothing to switch between.
        mPagerIndicator.setVisibility(N > 1 ? VISIBLE : GONE);
        mPager.setCurrentItem(0);
        enableAutoScroll(true);
    }
}
