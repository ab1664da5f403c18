/*
 * Shows and hides one view with XML view animations, while tracking whether it is shown, hidden,
 * or moving between the two. The status starts from the view's visibility in obtain, and show and
 * hide re-read it first unless an animation is in flight, so visibility set elsewhere is picked
 * up. show acts only from HIDE, and hide only from SHOW. Each sets the in-progress status and
 * picks an enter or exit resource by type. The animation's end callback sets the final status and,
 * on hide, GONE or INVISIBLE.
 */
package uikit.component.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zenrinex.madv.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 动画管理
 */
public class AnimUtil {
    @Retention(RetentionPolicy.SOURCE)
    public @interface AnimStatus {
    }

    /**
     * As a status, NONE is replaced by SHOW or HIDE in obtain, so callers never see it.
     */
    public static final int SHOW = 0;
    public static final int SHOW_ING = 1;
    public static final int HIDE = 2;
    public static final int HIDE_ING = 3;
    public static final int NONE = -1;


    @Retention(RetentionPolicy.SOURCE)
    public @interface AnimType {
    }

    public static final int DOWN_UP_IN_OUT = 0;
    public static final int ALPHA_IN_OUT = 1;
    public static final int UP_DOWN_IN_OUT = 2;
    public static final int LEFT_RIGHT_IN_OUT = 3;
    public static final int RIGHT_LEFT_IN_OUT = 4;

    /**
     * Set type before show or hide. With type NONE, show and hide do nothing and return false.
     */
    private int mCurAnimStatus = NONE;
    private int mCurAnimType = NONE;
    private View mView;
    /**
     * Chooses GONE (true) or INVISIBLE (false) for the view once a hide finishes.
     */
    private boolean mFinallyGone = true;

    private AnimUtil(View view) {
        mView = view;
    }

    /**
     * 获取AnimUtil
     *
     * @param view   应用目标view,这个view是初始化状态
     * @param hidden 动画结束后隐藏（true 用Gone 隐藏,false 使用InVisible 隐藏）
     */
    public static AnimUtil obtain(View view, boolean hidden) {
        AnimUtil au = new AnimUtil(view);
        // Runs before mFinallyGone is set; it reads only the visibility, so the order doesn't
        // change the result.
        au.updateStatus();
        au.mFinallyGone = hidden;
        return au;
    }

    /**
     * 获取AnimUtil
     *
     * @param view 应用目标view,这个view是View.GONE 状态，不是设置了透明度为零的情况
     */
    public static AnimUtil obtain(View view) {
        return obtain(view, true);
    }


    public AnimUtil type(@AnimType int type) {
        mCurAnimType = type;
        return this;
    }

    private void updateStatus() {
        // The status is left alone mid-animation. The view is VISIBLE during both enter and exit,
        // so reading it would turn HIDE_ING back into SHOW.
        if (mCurAnimStatus != AnimUtil.SHOW_ING && mCurAnimStatus != AnimUtil.HIDE_ING) {
            // Anything but VISIBLE, including INVISIBLE, counts as hidden.
            if (mView.getVisibility() == View.VISIBLE) {
                mCurAnimStatus = AnimUtil.SHOW;
            } else {
                mCurAnimStatus = AnimUtil.HIDE;
            }
        }
    }

    private void alphaIn(int duration, final Animation.AnimationListener listener) {
        inWithAnim(duration, listener, R.anim.anim_alpha_in);
    }

    private void alphaOut(int duration, final Animation.AnimationListener listener) {
        outWithAnim(duration, listener, R.anim.anim_alpha_out);
    }

    private void downUpIn(int duration, final Animation.AnimationListener listener) {
        inWithAnim(duration, listener, R.anim.popup_bottomin);
    }

    private void upDownIn(int duration, final Animation.AnimationListener listener) {
        inWithAnim(duration, listener, R.anim.popup_topin);
    }

    private void upDownOut(int duration, final Animation.AnimationListener listener) {
        outWithAnim(duration, listener, R.anim.popup_bottomout);
    }

    private void downUpOut(int duration, final Animation.AnimationListener listener) {
        outWithAnim(duration, listener, R.anim.popup_topout);
    }

    private void leftRightIn(int duration, final Animation.AnimationListener listener) {
        inWithAnim(duration, listener, R.anim.anim_left_right_in);
    }

    private void leftRightOut(int duration, final Animation.AnimationListener listener) {
        outWithAnim(duration, listener, R.anim.anim_left_right_out);
    }

    private void rightLeftIn(int duration, final Animation.AnimationListener listener) {
        inWithAnim(duration, listener, R.anim.anim_right_left_in);
    }

    private void rightLeftOut(int duration, final Animation.AnimationListener listener) {
        outWithAnim(duration, listener, R.anim.anim_right_left_out);
    }

    private void inWithAnim(int duration, final Animation.AnimationListener listener, int animId) {
        Animation animation = AnimationUtils.loadAnimation(mView.getContext(), animId);
        // Zero and above override the resource's duration, with 0 making it instant; -1 or lower
        // keeps the duration from the XML.
        if (duration > -1) {
            animation.setDuration(duration);
        }
        animation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mCurAnimStatus = AnimUtil.SHOW;
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        // Made visible before starting, since a GONE view isn't drawn.
        mView.setVisibility(View.VISIBLE);
        // Drops any running animation so the new one starts from its first frame.
        mView.clearAnimation();
        mView.startAnimation(animation);
    }

    private void outWithAnim(int duration, final Animation.AnimationListener listener, int animId) {
        Animation animation = AnimationUtils.loadAnimation(mView.getContext(), animId);
        if (duration > -1) {
            animation.setDuration(duration);
        }
        animation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mCurAnimStatus = AnimUtil.HIDE;
                // The view stays visible while the exit plays and disappears only here.
                mView.setVisibility(mFinallyGone ? View.GONE : View.INVISIBLE);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        mView.clearAnimation();
        mView.startAnimation(animation);
    }


    /**
     * 显示view
     */
    public boolean show() {
        // 300 ms overrides the resource duration; call show(-1, listener) to keep it.
        return show(300, null);
    }

    public boolean show(int duration, Animation.AnimationListener listener) {
        boolean result = true;
        updateStatus();
        // For example, right after show() the status is SHOW_ING. A second show() or a hide() then
        // returns false until the enter animation ends and sets SHOW.
        if (mCurAnimStatus == AnimUtil.HIDE) {
            mCurAnimStatus = AnimUtil.SHOW_ING;
            switch (mCurAnimType) {
                case ALPHA_IN_OUT:
                    alphaIn(duration, listener);
                    break;
                case DOWN_UP_IN_OUT:
                    downUpIn(duration, listener);
                    break;
                case UP_DOWN_IN_OUT:
                    upDownIn(duration, listener);
                    break;
                case LEFT_RIGHT_IN_OUT:
                    leftRightIn(duration, listener);
                    break;
                case RIGHT_LEFT_IN_OUT:
                    rightLeftIn(duration, listener);
                    break;
                default:
                    // An unknown type, including the default NONE, restores HIDE and leaves the
                    // view untouched.
                    mCurAnimStatus = AnimUtil.HIDE;
                    result = false;
                    break;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 隐藏界面
     */
    public boolean hide() {
        return hide(300, null);
    }


    public boolean hide(int duration, Animation.AnimationListener listener) {
        updateStatus();
        boolean result;
        if (mCurAnimStatus == AnimUtil.SHOW) {
            mCurAnimStatus = AnimUtil.HIDE_ING;
            switch (mCurAnimType) {
                case ALPHA_IN_OUT:
                    alphaOut(duration, listener);
                    break;
                case DOWN_UP_IN_OUT:
                    // For DOWN_UP_IN_OUT the exit resource is popup_bottomout, matching
                    // popup_bottomin on show. LEFT_RIGHT_IN_OUT exits with anim_right_left_out
                    // after entering with anim_left_right_in.
                    upDownOut(duration, listener);
                    break;
                case UP_DOWN_IN_OUT:
                    downUpOut(duration, listener);
                    break;
                case LEFT_RIGHT_IN_OUT:
                    rightLeftOut(duration, listener);
                    break;
                case RIGHT_LEFT_IN_OUT:
                    leftRightOut(duration, listener);
                    break;
                default:
                    // Restores SHOW so an unknown type leaves the view as it was, and returns
                    // before result is set.
                    mCurAnimStatus = AnimUtil.SHOW;
                    return false;
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * @return true 当前界面隐藏或者正在隐藏
     */
    public boolean isHideOrGoingToHide() {
        // Reports the status as last tracked; visibility changed elsewhere shows up only after the
        // next show or hide.
        return mCurAnimStatus == AnimUtil.HIDE || mCurAnimStatus == AnimUtil.HIDE_ING;
    }

    /**
     * @return true 当前界面显示或者正在显示
     */
    public boolean isShowOrGoingToShow() {
        return mCurAnimStatus == AnimUtil.SHOW || mCurAnimStatus == AnimUtil.SHOW_ING;
    }


    /**
     * 触发view的显示隐藏,只有完全隐藏才进行显示
     */
    public void toggle() {
        // Uses the stored status without re-reading visibility, and does nothing while an
        // animation runs.
        if (mCurAnimStatus == AnimUtil.HIDE) {
            show();
        } else if (mCurAnimStatus == AnimUtil.SHOW) {
            hide();
        }
    }

    /**
     * @return 当前动画状态
     */
    @AnimStatus
    public int getCurrentStatus() {
        return mCurAnimStatus;
    }
}
