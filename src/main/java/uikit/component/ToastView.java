/*
 * Wraps one short-duration Toast, built from a string or a string resource when the wrapper is
 * constructed. Callers place it, show it and cancel it through that same instance.
 */
package uikit.component;

import android.content.Context;
import android.widget.Toast;

/**
 * The short text toast ToastUtil shows.
 */
public class ToastView {

    private final Toast mToast;

    public ToastView(Context context, String text) {
        mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }

    public ToastView(Context context, int resId) {
        mToast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        mToast.setGravity(gravity, xOffset, yOffset);
    }

    public void show() {
        mToast.show();
    }

    public void cancel() {
        mToast.cancel();
    }
}
