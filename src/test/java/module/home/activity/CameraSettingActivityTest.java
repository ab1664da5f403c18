/*
 * Drives the camera settings flow from end to end under Robolectric. Each test connects through
 * CameraTestSupport, opens NewCameraActivity, taps its settings button and then works in the
 * CameraSettingActivity that starts next. openSettings, row and choose form the shared path: row
 * scrolls the option list step by step, and find searches the views that exist after each step.
 * Results are checked by polling the MVCameraClient singleton or StandIns.camera with waitFor.
 * Several tests put the camera's options, card files or Wi-Fi back before they end, so later tests
 * start from the same state.
 */
package module.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.click;
import static standin.Screens.waitFor;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.CameraTestSupport;
import com.zenrinex.madv.connection.MVCameraClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import module.home.view.SettingSubOptionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Screens;
import standin.StandIns;

/** Camera settings, Wi-Fi and gyro from the shooting screen's settings button, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingActivityTest {

    /**
     * Comes from getInstance rather than being created per test, so tests observe the client's
     * state by polling instead of through callbacks.
     */
    private final MVCameraClient client = MVCameraClient.getInstance();

    /** Connected, the shooting screen's settings button opens the settings list. */
    static Activity openSettings() throws Exception {
        // The connection is set up before the shooting screen opens, so that screen starts in its
        // connected state.
        CameraTestSupport.connect();
        NewCameraActivity camera = Screens.open(NewCameraActivity.class);
        click(camera, R.id.new_camera_setting);
        // openNext(null) takes the activity that the shooting screen started. The instanceof check
        // fails the test at once if the button led somewhere else.
        Activity settings = Screens.openNext(null);
        assertTrue(settings instanceof CameraSettingActivity);
        return settings;
    }

    /** The row of an option, scrolled to as the user does. */
    static SettingSubOptionView row(Activity settings, String name) {
        // A ListView creates child views only for rows inside its visible window, so a row far
        // down the list has no view until the list scrolls to it.
        ListView list = (ListView) settings.findViewById(R.id.camera_setting_option_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Moving one position at a time, then idling the main looper for 100 ms, lets the list
            // lay out its new window before find searches it.
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            SettingSubOptionView row = find(list, name);
            if (row != null) {
                return row;
            }
        }
        // Reached only when no scroll position produced a matching view, for example because the
        // option name is misspelt.
        throw new AssertionError("no row " + name);
    }

    /**
     * Searches the view tree depth-first and returns the first SettingSubOptionView whose visible
     * label equals name, or null. A SettingSubOptionView ends the search on its branch: when its
     * name does not match, its children are not searched.
     */
    private static SettingSubOptionView find(View view, String name) {
        if (view instanceof SettingSubOptionView) {
            TextView text = (TextView) view.findViewById(R.id.camera_setting_item_text);
            TextView seekBarText = (TextView) view.findViewById(R.id.camera_setting_item_seekbar_text);
            // A row shows its label in one of two TextViews. When the seek-bar area is visible,
            // the seek-bar label is compared; otherwise the plain item text is, so the comparison
            // must follow that visibility.
            boolean seekBar = view.findViewById(R.id.camera_setting_item_seekbar_view).getVisibility() == View.VISIBLE;
            return name.contentEquals(seekBar ? seekBarText.getText() : text.getText()) ? (SettingSubOptionView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SettingSubOptionView row = find(((ViewGroup) view).getChildAt(i), name);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    /** Opens an option's choices and taps the one at that position. */
    private static Activity choose(Activity settings, String option, int position) {
        // Clicking the row's item view opens a separate choices activity, which openNext then
        // picks up.
        row(settings, option).findViewById(R.id.camera_setting_item_view).performClick();
        Activity choices = Screens.openNext(null);
        ListView list = (ListView) choices.findViewById(R.id.camera_setting_param_list);
        // The same number serves as child index, adapter position and id. That lines up only while
        // the first visible child is item 0, as in a freshly opened list whose wanted choice is on
        // screen.
        list.performItemClick(list.getChildAt(position), position, position);
        // Idling lets the effects of the click run before the caller starts polling the client.
        Screens.idle();
        return choices;
    }

    /** A picker choice and a seek-bar value reach the camera and come back as the selection. */
    @Test
    public void options_pickerAndSeekBar() throws Exception {
        Activity settings = openSettings();
        choose(settings, "White balance", 2);
        // The choice at position 2 is expected to come back from the camera as msgID 2 of option
        // 1.
        waitFor(() -> client.getSelectedParamOfOption(1).msgID == 2);

        SeekBar seekBar = (SeekBar) row(settings, "Exposure compensation").findViewById(R.id.camera_setting_item_seekbar);
        // setProgress alone only moves the bar.
        seekBar.setProgress(6);
        // The listener registered on the bar is called as the end of a drag would call it.
        // Progress 6 is then expected back as msgID 6 of option 3.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitFor(() -> client.getSelectedParamOfOption(3).msgID == 6);

        // The values are set back directly through the client so that later tests start from known
        // settings. Waiting for option 3 to read 4 confirms that the reset arrived.
        client.setSettingOption(1, 0);
        client.setSettingOption(3, 4);
        waitFor(() -> client.getSelectedParamOfOption(3).msgID == 4);
    }

    /** Formatting empties the card after the confirmation; the camera reports success. */
    @Test
    public void formatSdCard() throws Exception {
        Activity settings = openSettings();
        // media is the card's media folder inside the camera's root directory; samples holds the
        // files used to refill it.
        File media = new File(StandIns.camera.root(), "SD0/DCIM/100MEDIA");
        File samples = new File(StandIns.camera.root(), "samples");
        try {
            row(settings, "Format SD card").findViewById(R.id.camera_setting_item_view).performClick();
            // The yes text in the confirmation dialog is the control that goes ahead with the
            // format.
            ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_text).performClick();
            String success = settings.getString(R.string.madv_setting_format_sd_success);
            // Success is detected only through the toast text; after that, the media folder must
            // list no entries.
            waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, media.list().length);
        } finally {
            // The finally block copies back a photo, a video and its thumbnail under the card's
            // names, even when an assertion failed, so other tests that read the camera's files,
            // such as IMG_0001.JPG, still find them. REPLACE_EXISTING lets the copy succeed
            // whether or not the format removed a file.
            for (String[] copy : new String[][]{{"photo.jpg", "IMG_0001.JPG"}, {"video.mp4", "VID_0002.MP4"}, {"video.THM", "VID_0002.THM"}}) {
                Files.copy(new File(samples, copy[0]).toPath(), new File(media, copy[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** A location interval starts the phone's fixes, which the client passes on to the camera. */
    @Test
    public void gpsInterval_sendsFixesToCamera() throws Exception {
        // Location permissions are granted before the settings open, so choosing an interval can
        // start location updates at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity settings = openSettings();
        choose(settings, "Location update interval", 2);
        // The expected string is what StandIns.camera recorded as the last GPS position it
        // received from the client.
        waitFor(() -> "39.904200,116.407400".equals(StandIns.camera.lastGps()));
        // Choosing position 0 afterwards puts the interval back; the result is not checked.
        choose(settings, "Location update interval", 0);
    }

    /** Disconnect after the confirmation: the session ends and the screen closes. */
    @Test
    public void disconnect() throws Exception {
        Activity settings = openSettings();
        // The top bar's right button asks for confirmation; tv_ok in the dialog confirms.
        click(settings, R.id.user_top_view_right);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // The screen finishes asynchronously, so the test waits for it before it checks the
        // client's state and the toast.
        waitFor(settings::isFinishing);
        assertEquals(MVCameraClient.STATE_DISCONNECTED, client.getState());
        assertEquals(settings.getString(R.string.camera_on_disconnect), ShadowToast.getTextOfLatestToast());
    }

    /** A new Wi-Fi name and password (a short one refused); the camera restarts its Wi-Fi with them. */
    @Test
    public void wifi_nameAndPassword() throws Exception {
        Activity settings = openSettings();
        row(settings, "Camera Wi-Fi").findViewById(R.id.camera_setting_item_view).performClick();
        Activity wifi = Screens.openNext(null);
        EditText name = (EditText) wifi.findViewById(R.id.camera_setting_wifi_name);
        EditText password = (EditText) wifi.findViewById(R.id.camera_setting_wifi_password);
        // The Wi-Fi screen opens with the camera's current network name already filled in.
        assertEquals("A00017", name.getText().toString());
        name.setText("TEST1");
        password.setText("1234");
        click(wifi, R.id.user_top_view_right);
        // A four-character password is refused with a toast, and the screen stays open for a
        // second try.
        assertEquals(wifi.getString(R.string.wifi_password_too_short), ShadowToast.getTextOfLatestToast());
        password.setText("abcdefgh");
        click(wifi, R.id.user_top_view_right);
        // Saving makes the camera restart its Wi-Fi, which drops the connection, so the test waits
        // for both the screen closing and the client disconnecting.
        waitFor(() -> wifi.isFinishing() && client.getState() == MVCameraClient.STATE_DISCONNECTED);

        CameraTestSupport.connect();
        // After reconnecting, the SSID the client connects to is the entered name with the CAM360_
        // prefix.
        assertEquals("CAM360_TEST1", client.currentConnectingSSID());
        // This puts back CameraTestSupport.SSID with a password, which disconnects again. Waiting
        // for that disconnect keeps the next test from connecting in the middle of a restart.
        client.setCameraWifi(CameraTestSupport.SSID, "12345678");
        waitFor(() -> client.getState() == MVCameraClient.STATE_DISCONNECTED);
    }

    /** Gyro calibration reports success and closes. */
    @Test
    public void gyro_calibrates() throws Exception {
        Activity settings = openSettings();
        row(settings, "Gyroscope calibration").findViewById(R.id.camera_setting_item_view).performClick();
        Activity gyro = Screens.openNext(null);
        // tv_adjust starts the calibration; its result shows only as the screen finishing and a
        // toast.
        click(gyro, R.id.tv_adjust);
        waitFor(gyro::isFinishing);
        assertEquals(gyro.getString(R.string.adjust_success), ShadowToast.getTextOfLatestToast());
    }
}
