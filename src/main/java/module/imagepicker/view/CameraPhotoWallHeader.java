/*
 * A LinearLayout subclass with no behaviour of its own, exposing the standard view constructors so
 * it can be inflated from XML or built in code.
 */
package module.imagepicker.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CameraPhotoWallHeader extends LinearLayout {
    public CameraPhotoWallHeader(Context context) {
        super(context);
    }

    public CameraPhotoWallHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPhotoWallHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public CameraPhotoWallHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
