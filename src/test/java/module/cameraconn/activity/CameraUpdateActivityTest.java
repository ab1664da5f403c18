/*
 * Robolectric tests of the firmware updates that start when the camera connects and
 * NewCameraActivity opens. Camera firmware goes through an alert and an update screen, while
 * remote firmware goes straight to the camera. Each test copies a firmware file from the backend's
 * files path into the app's download cache and records its version and file name in SystemInfo. It
 * then gives StandIns.camera an older version and connects. The bytes uploaded to the camera's
 * storage are compared with the cached file, and tearDown puts the camera back on current
 * versions.
 */
package module.cameraconn.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.Screens.click;
import static standin.Screens.waitFor;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;
import bootstrap.appContainer.UserAppConst;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.CameraTestSupport;
import com.zenrinex.madv.connection.MVCameraClient;

import foundation.helper.SystemInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import module.home.activity.NewCameraActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Screens;
import standin.StandIns;

/** Camera and remote firmware updates from the shooting screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraUpdateActivityTest {

    /**
     * The camera firmware version the app holds. cameraFirmware sets it as the local version, and
     * tearDown returns the camera to it.
     */
    private static final String FIRMWARE = "1.3.106.114.5.18235";

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Resets both camera and remote versions so that a version left by one test does not start
        // an update in the next.
        StandIns.camera.setFirmware(FIRMWARE, "1.0.8");
    }

    /** A file of the backend's, where the app's update download leaves it. */
    private static File downloaded(String name) throws Exception {
        File file = new File(AppStorageManager.getDownloadDir() + "/" + UserAppConst.CACHE_DOWNLOAD_BIN + "/" + name);
        // Creates the cache folders, since they may not exist yet in a fresh test.
        file.getParentFile().mkdirs();
        // The file URL is the API URL with /index.php replaced by /files/, followed by the name.
        // REPLACE_EXISTING lets a later test overwrite an earlier copy.
        try (InputStream in = new URL(StandIns.backend.apiUrl().replace("/index.php", "/files/") + name).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * Older camera firmware: alert, upload with progress, install, and the result and the new
     * version at the next connection.
     */
    @Test
    public void cameraFirmware() throws Exception {
        File firmware = downloaded("firmware-" + FIRMWARE + ".bin");
        // The local version and file name point the app at the cached firmware. The camera then
        // reports an older version, so the update is offered.
        SystemInfo.setLocalVersionName(app, FIRMWARE);
        SystemInfo.setLocalFWFileName(app, firmware.getName());
        StandIns.camera.setFirmware("1.3.100.110.5.17000", "1.0.8");
        CameraTestSupport.connect();
        Screens.open(NewCameraActivity.class);
        // openNext(null) takes whichever activity started next, and the following assertion checks
        // that it is the alert.
        Activity alert = Screens.openNext(null);
        assertTrue(alert instanceof CameraUpdateAlertActivity);
        click(alert, R.id.update_confirm_button);
        Activity update = Screens.openNext(null);
        TextView progress = (TextView) update.findViewById(R.id.tip_text);
        waitFor(() -> update.getString(R.string.hard_update_setup_message).equals(progress.getText().toString()));
        // The update lands at FL0/MadvSysFW.zip on the camera's storage and must match the cached
        // file byte for byte.
        File uploaded = new File(StandIns.camera.root(), "FL0/MadvSysFW.zip");
        assertArrayEquals(Files.readAllBytes(firmware.toPath()), Files.readAllBytes(uploaded.toPath()));
        // the camera restarts to install it
        waitFor(() -> MVCameraClient.getInstance().getState() == MVCameraClient.STATE_DISCONNECTED);
        // Closing every screen and connecting again makes the next connection, where the success
        // toast and the installed version are checked.
        Screens.closeAll();
        CameraTestSupport.connect();
        Screens.open(NewCameraActivity.class);
        assertEquals(app.getString(R.string.hard_update_success), ShadowToast.getTextOfLatestToast());
        // the camera runs the installed version from then on, which is not offered again
        assertEquals(FIRMWARE, MVCameraClient.getInstance().connectingCamera().getFirmwareVersion());
    }

    /** Current camera firmware, older remote: the remote's firmware goes to the camera. */
    @Test
    public void remoteFirmware() throws Exception {
        File remote = downloaded("remoter-1.0.8.bin");
        SystemInfo.setLocalRWVersionName(app, "1.0.8");
        SystemInfo.setLocalRWFileName(app, remote.getName());
        StandIns.camera.setFirmware(FIRMWARE, "1.0.6");
        CameraTestSupport.connect();
        Screens.open(NewCameraActivity.class);
        // The remote's file goes to SD0/update/rc_firmware.bin. Waiting until its length equals
        // the cached file's length avoids comparing a partly written upload.
        File uploaded = new File(StandIns.camera.root(), "SD0/update/rc_firmware.bin");
        waitFor(() -> uploaded.length() == remote.length());
        assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(uploaded.toPath()));
    }
}
