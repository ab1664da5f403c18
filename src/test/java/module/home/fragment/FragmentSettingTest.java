/*
 * Drives the main screen's settings tab under Robolectric and checks its connection label and what
 * each of its six rows starts, first on an ordinary Wi-Fi network and then on the camera's. The
 * clickRow helper taps one row, takes the intent that nextStarted returns, and reduces it to a
 * short string that assertEquals or startsWith can match. The single test depends on its order:
 * the tab is opened before the rows are read, and the camera network is joined and the camera
 * button pressed before the pause/resume pass, which is when the label is read again.
 */
package module.home.fragment;

import static module.home.HomeTestSupport.app;
import static module.home.HomeTestSupport.cameraSsid;
import static module.home.HomeTestSupport.joinWifi;
import static module.home.HomeTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.idle;
import static standin.Screens.nextStarted;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrinex.madv.R;

import module.home.activity.CameraSettingActivity;
import module.home.activity.MainActivity;
import module.home.activity.MoreHelpActivity;
import module.home.activity.NotificationFirstActivity;
import module.home.activity.UserFeedbackActivityFresh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;
import uikit.component.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingTest {
    /**
     * Kept as a field so the test can drive the activity's lifecycle later with pause().resume().
     */
    private ActivityController<MainActivity> mController;

    /**
     * Builds the target's class name, plus a space and the page URL with the backend's API prefix
     * removed, for example WebViewActivity's name followed by " ?cmd=html&type=2&lang=..." for row
     * 1.
     */
    private static String clickRow(MainActivity main, ViewGroup rows, int index) {
        rows.getChildAt(index).performClick();
        Intent intent = nextStarted(null);
        String url = intent.getStringExtra(WebViewActivity.WEBURL);
        // A null WEBURL extra adds nothing, so rows that open plain activities compare equal to
        // the bare class name.
        return intent.getComponent().getClassName() + (url == null ? "" : " " + url.replace(StandIns.backend.apiUrl(), ""));
    }

    /** The connection state and the rows: manual, FAQ, notices, feedback, more; camera settings once connected. */
    @Test
    public void settingsTabShowsConnectionAndOpensRows() throws Exception {
        joinWifi("HomeNet");
        mController = startMain();
        MainActivity main = mController.get();
        main.findViewById(R.id.tv_setting).performClick();
        idle(100);
        TextView status = (TextView) main.findViewById(R.id.tv_connect_status);
        assertEquals(app().getString(R.string.disconnected), status.getText().toString());
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.ll_setting_item_container);
        // Six rows: camera settings at index 0, then manual, FAQ, notices, feedback and more.
        assertEquals(6, rows.getChildCount());
        assertFalse(rows.getChildAt(0).isEnabled());
        // Started activities are cleared first, so a null from peekNextStartedActivity shows that
        // the disabled row started nothing.
        shadowOf(main).clearNextStartedActivities();
        rows.getChildAt(0).performClick();
        assertNull(shadowOf(main).peekNextStartedActivity());

        // Only a prefix is checked because the lang parameter's value is left open; the manual
        // uses type=2 and the FAQ uses type=1.
        assertTrue(clickRow(main, rows, 1).startsWith(WebViewActivity.class.getName() + " ?cmd=html&type=2&lang="));
        assertTrue(clickRow(main, rows, 2).startsWith(WebViewActivity.class.getName() + " ?cmd=html&type=1&lang="));
        assertEquals(NotificationFirstActivity.class.getName(), clickRow(main, rows, 3));
        assertEquals(UserFeedbackActivityFresh.class.getName(), clickRow(main, rows, 4));
        assertEquals(MoreHelpActivity.class.getName(), clickRow(main, rows, 5));

        joinWifi(cameraSsid());
        main.findViewById(R.id.iv_camera).performClick();
        // Consumes the intent the camera button starts, so the next clickRow reads row 0's intent
        // and not this one.
        nextStarted(null);
        mController.pause().resume();
        assertEquals(app().getString(R.string.state_of_connect), status.getText().toString());
        assertTrue(rows.getChildAt(0).isEnabled());
        assertEquals(CameraSettingActivity.class.getName(), clickRow(main, rows, 0));
    }
}
