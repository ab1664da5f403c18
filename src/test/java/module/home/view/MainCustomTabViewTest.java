/*
 * Checks the main screen's camera button in three states. Off the camera's Wi-Fi it shows an
 * instructions dialog whose go button starts the system Wi-Fi settings and closes the dialog.
 * After the camera's network is joined, a full pause-to-resume lifecycle pass makes the app
 * connect and start NewCameraActivity. Once connected, the button starts that screen directly.
 */
package module.home.view;

import static module.home.HomeTestSupport.cameraSsid;
import static module.home.HomeTestSupport.joinWifi;
import static module.home.HomeTestSupport.latestDialog;
import static module.home.HomeTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.nextStarted;

import android.app.Dialog;
import android.provider.Settings;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;

import module.home.activity.MainActivity;
import module.home.activity.NewCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainCustomTabViewTest {
    private ActivityController<MainActivity> mController;

    /**
     * Off the camera's Wi-Fi the button explains how to join it and opens the Wi-Fi settings; back
     * on the camera's network the app connects to the camera and opens the shooting screen, and
     * once connected the button opens it at once.
     */
    @Test
    public void cameraButtonJoinsCameraWifiAndOpensShooting() throws Exception {
        joinWifi("HomeNet");
        mController = startMain();
        MainActivity main = mController.get();
        main.findViewById(R.id.iv_camera).performClick();
        Dialog instructions = latestDialog();
        assertTrue(instructions.isShowing());
        // Cleared so the next started activity can only be the one the go button starts.
        shadowOf(main).clearNextStartedActivities();
        instructions.findViewById(R.id.tv_go).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(instructions.isShowing());

        joinWifi(cameraSsid());
        // The full stop/restart/start/resume pass matches returning from the settings screen, and
        // it is during this pass that the connection happens.
        mController.pause().stop().restart().start().resume();
        // nextStarted takes the shooting screen started by the connection, so the later check sees
        // only the button's own start.
        assertEquals(NewCameraActivity.class.getName(), nextStarted(null).getComponent().getClassName());
        assertEquals(MVCameraClient.STATE_CONNECTED, MVCameraClient.getInstance().getState());
        // Proves the client is connected to the camera on the joined network by the serial it
        // reports.
        assertEquals("the stand-in's serial", "C360A00017", MVCameraClient.getInstance().connectingCamera().getSerialID());

        main.findViewById(R.id.iv_camera).performClick();
        assertEquals(NewCameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
