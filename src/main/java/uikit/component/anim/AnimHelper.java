/*
 * Builds and runs a property animation on one view through chained setters. obtain binds the view,
 * and the setters store the duration, values, interpolator and start and end callbacks. start
 * creates an ObjectAnimator from these settings. Only the alpha property is supported, so start
 * animates nothing unless alpha was called.
 */
package uikit.component.anim;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import uikit.component.Util;

/**
 * 动画执行
 */
public class AnimHelper {

    private View mView;

    public interface Listener {
        void onAnim();
    }

    private Listener mOnStartListener, mOnEndListener;
    public static final String ALPHA = "alpha";


    private String mPropertyName;
    /**
     * Used when duration is never called.
     */
    private long mDuration = 180L;
    private float[] mFloatValues;
    private ObjectAnimator mAnimator;
    private Animator.AnimatorListener mAnimatorListener;
    /**
     * Applied only when set; otherwise the animator keeps its default.
     */
    private Interpolator mInterpolator;

    private AnimHelper() {
    }

    /**
     * 构建/Build
     *
     * @param view 执行动画view
     * @return 构建好了Helper
     */
    public static AnimHelper obtain(View view) {
        AnimHelper helper = new AnimHelper();
        helper.mView = view;
        return helper;
    }

    /**
     * 动画开始回调
     *
     * @param listener 动画开始回调
     */
    public AnimHelper onStart(Listener listener) {
        this.mOnStartListener = listener;
        return this;
    }

    /**
     * 动画结束回调
     */
    public AnimHelper onEnd(Listener listener) {
        this.mOnEndListener = listener;
        return this;
    }

    /**
     * 动画执行时间
     */
    public AnimHelper duration(long duration) {
        this.mDuration = duration;
        return this;
    }

    /**
     * 透明动画
     */
    public AnimHelper alpha(float... floatValues) {
        mPropertyName = ALPHA;
        // A single value animates from the view's current alpha to that value; two or more give
        // the exact path. For example, alpha(0f, 1f) fades in over 180 ms by default.
        mFloatValues = floatValues;
        return this;
    }

    public AnimHelper interpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    /**
     * 运行动画
     */
    public void start() {
        if (!Util.isEmpty(mPropertyName)) {
            if (mPropertyName.equals(ALPHA)) {
                // Each start builds a new animator and listener from the current settings, so
                // setters called after start affect only the next start.
                mAnimator = ObjectAnimator.ofFloat(mView, ALPHA, mFloatValues).setDuration(mDuration);
            }
            mAnimatorListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mOnStartListener != null) {
                        mOnStartListener.onAnim();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Animator also reports end after a cancel, so this callback runs for
                    // cancelled animations too.
                    if (mOnEndListener != null) {
                        mOnEndListener.onAnim();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
            if (mAnimator != null) {
                if (mInterpolator != null) {
                    mAnimator.setInterpolator(mInterpolator);
                }
                mAnimator.addListener(mAnimatorListener);
                mAnimator.start();
            }
        }
    }

    /**
     * 停止动画
     */
    public static void cancel(Animator animator) {
        // Null is ignored; cancel leaves the property at its current value and still fires end
        // listeners.
        if (animator != null) {
            animator.cancel();
        }
    }
}
