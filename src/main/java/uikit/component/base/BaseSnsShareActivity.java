package uikit.component.base;

import uikit.component.BaseActivity;

/**
 * Base of the screens that show and share panoramas (players and editors).
 */
public class BaseSnsShareActivity extends BaseActivity {

    /**
     * @return the display's current rotation, one of the Surface.ROTATION_* values
     */
    public int getScreenRotationOnPhone() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }
}
