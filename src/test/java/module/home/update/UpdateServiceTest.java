/*
 * Tests the update downloads: firmware requested from the more/help screen, the remote's firmware
 * fetched at app start, and a download that fails. runStartedService polls the started-service
 * queue for UpdateService's intent and runs the service with it. It then waits on DownloadManager
 * until the download whose id the service holds for that intent's type is no longer running.
 * hosted and downloaded name the source file under stubs/data/backend/files and its destination in
 * external storage's CACHE_DOWNLOAD_BIN folder, so the two can be compared byte for byte. setUp
 * agrees to privacy and grants storage permissions before each test.
 */
package module.home.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.idle;
import static standin.Screens.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.zenrinex.madv.R;

import bootstrap.appContainer.UserAppConst;

import foundation.helper.SystemInfo;

import java.io.File;
import java.nio.file.Files;

import module.home.activity.MainActivity;
import module.home.activity.MoreHelpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;
import uikit.component.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PrivacyManager.getInstance().agreeAll();
        // Downloads land in external storage, so the read and write permissions are granted up
        // front.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static byte[] hosted(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/data/backend/files", name).toPath());
    }

    private static File downloaded(String name) {
        return new File(Environment.getExternalStorageDirectory(), UserAppConst.CACHE_DOWNLOAD_BIN + "/" + name);
    }

    /** The update service as the app starts it, run until the system download of its kind ends. */
    private void runStartedService() throws Exception {
        // A one-element array lets the lambda keep the found intent; each poll removes one intent
        // from the queue, so other started services are passed over.
        Intent[] service = new Intent[1];
        waitFor("update service started", () -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(UpdateService.class.getName())) {
                service[0] = next;
            }
            return service[0] != null;
        });
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, which is where the
        // download gets queued.
        Robolectric.buildService(UpdateService.class, service[0]).create().startCommand(0, 1);
        int type = service[0].getIntExtra(UpdateService.DOWNLOAD_TYPE, 0);
        // The static id is read only after the service has run; for example, download_type 1 picks
        // binDownloadID, and a missing extra defaults to 0, which picks apkDownloadID.
        long id = type == 0 ? UpdateService.apkDownloadID : type == 1 ? UpdateService.binDownloadID : UpdateService.remoterDownloadID;
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor("download ended", () -> {
            // The cursor is closed on every poll; the wait ends once a row exists whose status is
            // anything but running, including failure.
            try (Cursor c = downloads.query(new DownloadManager.Query().setFilterById(id))) {
                return c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_RUNNING;
            }
        });
        // Gives the app time to handle the finished download, rename the file and record it,
        // before the assertions run.
        idle(200);
    }

    /**
     * More/help's firmware check finds a newer firmware (1.3.106 > 1.3.96 part by part); it is
     * downloaded, renamed from .tmp, recorded, and the firmware-ready screen opens.
     */
    @Test
    public void firmwareFromMoreHelpIsDownloaded() throws Exception {
        // 1.3.96 is compared with 1.3.106 part by part as numbers: 106 > 96, although the string
        // "106" sorts before "96".
        SystemInfo.setCameraVersionName(app, "1.3.96.100.5.15020");
        Activity moreHelp = Robolectric.buildActivity(MoreHelpActivity.class).setup().get();
        // Tapping the hardware-version row starts the firmware check.
        moreHelp.findViewById(R.id.hardversion).performClick();
        waitFor("update prompt", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick(); // update
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick(); // on mobile data: continue
        runStartedService();

        String name = "firmware-1.3.106.114.5.18235.bin";
        assertArrayEquals(hosted(name), Files.readAllBytes(downloaded(name).toPath()));
        assertEquals("1.3.106.114.5.18235", SystemInfo.getLocalVersionName(app));
        assertEquals(name, SystemInfo.getLocalFWFileName(app));
        // Only a completed firmware download opens FirmDownloadFinishedActivity; its OK button
        // finishes the screen.
        Intent ready = shadowOf(app).getNextStartedActivity();
        assertEquals(FirmDownloadFinishedActivity.class.getName(), ready.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(FirmDownloadFinishedActivity.class, ready).setup().get();
        screen.findViewById(R.id.tv_firm_download_finished_ok).performClick();
        assertTrue(screen.isFinishing());
    }

    /** With the app and camera current, the start's update check fetches the remote's newer firmware without asking. */
    @Test
    public void remoteFirmwareAtStart() throws Exception {
        // Sets the installed version to 2.1.0.210301, so the start check finds the app current and
        // moves on to the remote's firmware.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1.0.210301";
        Robolectric.buildActivity(MainActivity.class).setup();
        runStartedService();

        assertArrayEquals(hosted("remoter-1.0.8.bin"), Files.readAllBytes(downloaded("remoter-1.0.8.bin").toPath()));
        assertEquals("1.0.8", SystemInfo.getLocalRWVersionName(app));
        assertEquals("remoter-1.0.8.bin", SystemInfo.getLocalRWFileName(app));
    }

    /** A firmware the host no longer has: nothing is recorded and no screen opens. */
    @Test
    public void failedDownloadRecordsNothing() throws Exception {
        Intent service = new Intent(app, UpdateService.class);
        // Turns the backend's .../index.php URL into .../files/firmware-9.9.bin, a file the host
        // does not serve.
        service.putExtra("download_url", StandIns.backend.apiUrl().replace("index.php", "files/firmware-9.9.bin"));
        service.putExtra("download_type", 1);
        service.putExtra("download_name", "9.9");
        // Queuing the intent through startService lets runStartedService find it the same way it
        // finds one the app started.
        app.startService(service);
        runStartedService();

        assertEquals("", SystemInfo.getLocalVersionName(app));
        assertFalse(downloaded("firmware-9.9.bin").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
