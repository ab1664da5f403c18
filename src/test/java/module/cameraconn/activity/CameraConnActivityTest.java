/*
 * Robolectric tests drive the camera connection screens (the reconnect pages, the camera Wi-Fi
 * setup page and the Wi-Fi password screen) against StandIns.camera and the phone Wi-Fi state that
 * CameraTestSupport sets. Each flow first rebinds the camera client and chooses which network the
 * phone is on. It then clicks through the screens with the Screens helpers: leaveAndReturn lets a
 * screen check the connection again, and openNext picks up the activity it started. Tests that
 * turn the camera off or open its Wi-Fi restore it in a finally block, because later tests share
 * that camera state.
 */
package module.cameraconn.activity;

import static com.zenrinex.madv.connection.CameraTestSupport.SSID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.click;
import static standin.Screens.waitFor;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.CameraTestSupport;
import com.zenrinex.madv.connection.MVCameraClient;

import module.home.HomeTestSupport;
import module.home.activity.MainActivity;
import module.home.activity.NewCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Screens;
import standin.StandIns;

/** The connection wizard against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraConnActivityTest {

    /**
     * The camera button on the camera's Wi-Fi with the camera not answering: the reconnect pages,
     * a second failure, forgot password, then the wizard from its first page connects.
     */
    @Test
    public void connectFailure_reconnectThenWizard() throws Exception {
        HomeTestSupport.agreedAndGranted();
        CameraTestSupport.rebind();
        CameraTestSupport.onWifi(SSID);
        // The camera is off while the phone is on its Wi-Fi, so the camera button's connection
        // fails. The flag on records whether the test switched the camera back itself, so the
        // finally block turns it on only if the test stopped before that.
        CameraTestSupport.cameraOff();
        boolean on = false;
        try {
            MainActivity main = Screens.open(MainActivity.class);
            click(main, R.id.iv_camera);
            // A failed connection both opens CameraReConnActivity and shows the
            // connect_camera_failed toast, and both are checked here.
            CameraReConnActivity reconnect = Screens.openNext(CameraReConnActivity.class);
            assertEquals(main.getString(R.string.connect_camera_failed), ShadowToast.getTextOfLatestToast());
            // Claiming the camera was restarted and then leaving and returning makes the screen
            // try again. The camera is still off, so the screen ends on the page with the
            // forget-password link.
            click(reconnect, R.id.button_restarted);
            Screens.leaveAndReturn(reconnect);
            waitFor(() -> reconnect.findViewById(R.id.forget_password) != null);
            TextView tip = (TextView) reconnect.findViewById(R.id.tip_text1);
            // The failure tip is formatted with the camera's network name SSID.
            assertEquals(main.getString(R.string.camera_conn_fail_tip1, SSID), tip.getText().toString());
            click(reconnect, R.id.forget_password);
            // Forgot password followed by reconnect closes the reconnect screen and hands over to
            // the wizard.
            click(reconnect, R.id.button_reconn_camera);
            assertTrue(reconnect.isFinishing());

            // The camera is switched on only after the connect button is pressed. The connection
            // that opens NewCameraActivity therefore follows the wizard being left and returned
            // to.
            CameraConnActivity wizard = Screens.openNext(CameraConnActivity.class);
            click(wizard, R.id.button_started);
            click(wizard, R.id.button_connect);
            CameraTestSupport.cameraOn();
            on = true;
            Screens.leaveAndReturn(wizard);
            Screens.openNext(NewCameraActivity.class);
            assertTrue(wizard.isFinishing());
        } finally {
            // Turns the camera back on for the next test when an assertion failed while it was
            // still off.
            if (!on) {
                CameraTestSupport.cameraOn();
            }
        }
    }

    /** The reconnect screen of a camera whose Wi-Fi was reset, on its Wi-Fi name and password page. */
    private static CameraReConnActivity cameraWifiPage() throws Exception {
        // Starts the reconnect screen directly with the camera's SSID extra. The restarted button
        // and a leave-and-return then bring it to the page with the password field. Callers open
        // the camera's Wi-Fi beforehand.
        CameraTestSupport.rebind();
        CameraTestSupport.onWifi(SSID);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraReConnActivity.class)
                .putExtra(CameraReConnActivity.CAMERA_SSID, SSID);
        CameraReConnActivity reconnect = Screens.open(CameraReConnActivity.class, intent);
        click(reconnect, R.id.button_restarted);
        Screens.leaveAndReturn(reconnect);
        waitFor(() -> reconnect.findViewById(R.id.ap_password_edit) != null);
        return reconnect;
    }

    /**
     * A camera whose Wi-Fi was reset (open): the user sets name and password (a short one
     * refused), the camera restarts its Wi-Fi, the phone rejoins it and connects.
     */
    @Test
    public void openCameraWifi_setPasswordRestartRejoin() throws Exception {
        // An empty password makes the camera's Wi-Fi open. The finally block restores the password
        // 12345678, which passwordScreen_joinsCameraWifi expects as the prefilled default.
        StandIns.camera.setWifi(SSID, "");
        try {
            CameraReConnActivity reconnect = cameraWifiPage();
            EditText password = (EditText) reconnect.findViewById(R.id.ap_password_edit);
            // Seven characters are refused with the too-short toast, while the eight that follow
            // are accepted.
            password.setText("1234567");
            click(reconnect, R.id.button_save_setting);
            assertEquals(reconnect.getString(R.string.wifi_password_too_short), ShadowToast.getTextOfLatestToast());
            password.setText("abcdefgh");
            click(reconnect, R.id.button_save_setting);
            // After saving, the toast announces a Wi-Fi restart and the client drops to
            // disconnected. The phone then losing its Wi-Fi brings up the restart button.
            waitFor(() -> reconnect.getString(R.string.wifi_restarting).equals(ShadowToast.getTextOfLatestToast()));
            waitFor(() -> MVCameraClient.getInstance().getState() == MVCameraClient.STATE_DISCONNECTED);
            CameraTestSupport.wifiLost();
            waitFor(() -> reconnect.findViewById(R.id.button_restart) != null);

            click(reconnect, R.id.button_restart);
            // Rejoining the camera's network and returning to the screen connects with the new
            // password, which the connected camera then reports.
            CameraTestSupport.onWifi(SSID);
            Screens.leaveAndReturn(reconnect);
            Screens.openNext(NewCameraActivity.class);
            assertEquals("abcdefgh", MVCameraClient.getInstance().connectingCamera().getPassword());
        } finally {
            StandIns.camera.setWifi(SSID, "12345678");
        }
    }

    /**
     * The phone's Wi-Fi drops on the camera Wi-Fi page before anything was saved: the page stays,
     * and the camera's Wi-Fi is not restarted.
     */
    @Test
    public void wifiLostBeforeSaving_pageStays() throws Exception {
        // Same open-Wi-Fi setup as the previous test, but here the phone's Wi-Fi drops before
        // anything is saved.
        StandIns.camera.setWifi(SSID, "");
        try {
            CameraReConnActivity reconnect = cameraWifiPage();
            CameraTestSupport.wifiLost();
            // Half a second of idle time gives the screen a chance to react. The restart button
            // must not appear, and the password page must still be shown.
            Screens.idle(500);
            assertNull(reconnect.findViewById(R.id.button_restart));
            assertNotNull(reconnect.findViewById(R.id.ap_password_edit));
        } finally {
            StandIns.camera.setWifi(SSID, "12345678");
        }
    }

    /**
     * The password screen for a camera network in range (default password given): a wrong
     * password is refused by the network, the right one joins it and the camera connects.
     */
    @Test
    public void passwordScreen_joinsCameraWifi() throws Exception {
        CameraTestSupport.rebind();
        // The phone starts on a different network, so the password screen has to join the camera's
        // network itself.
        CameraTestSupport.onWifi("HomeNet");
        ScanResult network = new ScanResult();
        network.SSID = SSID;
        // The WPA2 capability string marks the scanned camera network as secured.
        // INPUT_DEFAULT_PWD_KEY makes the screen prefill the default password checked below.
        network.capabilities = "[WPA2-PSK-CCMP][WPS][ESS]";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraWifiPasswordActivity.class)
                .putExtra(CameraWifiPasswordActivity.SCAN_RESULT_KEY, network)
                .putExtra(CameraWifiPasswordActivity.INPUT_DEFAULT_PWD_KEY, true);
        CameraWifiPasswordActivity screen = Screens.open(CameraWifiPasswordActivity.class, intent);
        EditText password = (EditText) screen.findViewById(R.id.ap_password_edit);
        assertEquals("12345678", password.getText().toString());
        password.setText("1234");
        click(screen, R.id.button_started);
        assertEquals(screen.getString(R.string.wifi_password_too_short), ShadowToast.getTextOfLatestToast());

        password.setText("87654321");
        click(screen, R.id.button_started);
        WifiManager wifi = (WifiManager) screen.getSystemService(Context.WIFI_SERVICE);
        // Once the WifiManager shadow records an enabled network, the join has been attempted. The
        // broadcast with an authentication error then acts as the network refusing the wrong
        // password, and the screen clears the field and shows a toast.
        waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        Intent refused = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        screen.sendBroadcast(refused);
        waitFor(() -> password.getText().length() == 0);
        assertEquals(screen.getString(R.string.connect_camera_auth_error), ShadowToast.getTextOfLatestToast());

        password.setText("12345678");
        click(screen, R.id.button_started);
        // With the right password, putting the phone on the camera's network lets the camera
        // connect. NewCameraActivity opens and this screen finishes.
        CameraTestSupport.onWifi(SSID);
        Screens.openNext(NewCameraActivity.class);
        assertTrue(screen.isFinishing());
    }
}
