/*
 * Toast-like popup. The setters store the view, parent, animation style and duration. show builds
 * a fresh non-touchable PopupWindow, centres it in the parent's window and posts a dismiss on the
 * main looper after 2000 ms, or 3500 ms for LENGTH_LONG. dismiss and cancel remove that pending
 * post and close the popup, after which the same instance can be shown again.
 */
package uikit.component;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

/**
 * A toast-like popup shown in the middle of a parent window with a window animation; it goes
 * away by itself after the toast duration.
 */
public class AnimationToast {
    /**
     * These times stand in for LENGTH_SHORT and LENGTH_LONG, because a PopupWindow has no duration
     * of its own.
     */
    private static final long SHORT_MS = 2000;
    private static final long LONG_MS = 3500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private PopupWindow mPopup;
    private View mView;
    private View mParent;
    /**
     * -1 means no style was set, so the PopupWindow keeps its default animation.
     */
    private int mAnimationStyle = -1;
    private int mDuration = Toast.LENGTH_SHORT;

    public AnimationToast(Context context) {
    }

    /**
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setView(View view) {
        mView = view;
    }

    public void setParent(View parent) {
        mParent = parent;
    }

    public void setAnimation(int animationStyle) {
        mAnimationStyle = animationStyle;
    }

    public void show() {
        // Closing any popup still showing, and dropping its timer, makes a second show restart the
        // timer instead of letting an old timer close the new popup early.
        dismiss();
        mPopup = new PopupWindow(mView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-touchable popup takes no touch events, so taps go to the window beneath, as they
        // would with a toast.
        mPopup.setTouchable(false);
        if (mAnimationStyle != -1) {
            mPopup.setAnimationStyle(mAnimationStyle);
        }
        mPopup.showAtLocation(mParent, Gravity.CENTER, 0, 0);
        mHandler.postDelayed(mDismissRunnable, mDuration == Toast.LENGTH_LONG ? LONG_MS : SHORT_MS);
    }

    public void cancel() {
        dismiss();
    }

    public void dismiss() {
        mHandler.removeCallbacks(mDismissRunnable);
        if (mPopup != null) {
            if (mPopup.isShowing()) {
                mPopup.dismiss();
            }
            mPopup = null;
        }
    }
}
