/*
 * Robolectric tests of DownloadActivity opened from the gallery's camera cells, after a camera
 * video is moved off StandIns.camera so that its download fails. failedDownloadOpened connects the
 * main screen to the camera and finds the cell for VID_0002.MP4 on the second pager page. It then
 * moves the file away, starts and fails the download, and opens the manager with its single queued
 * item. One test reconnects and resumes the download, and the other cancels it. tearDown moves the
 * file back when a test left it away, because the camera's storage is shared between tests.
 */
package module.download.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import module.home.HomeTestSupport;
import module.home.MediaScreensKit;
import module.home.activity.MainActivity;
import module.imagepicker.view.CameraVideoItemView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Screens;
import standin.StandIns;

/**
 * The download manager, opened from a camera file in the gallery whose download stopped: the file
 * was gone from the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private static final String NAME = "VID_0002.MP4";

    /**
     * The file's path on the camera and a sibling name to move it to. Renaming between the two
     * takes the file off the camera and puts it back.
     */
    private final File onCamera = new File(StandIns.camera.root(), "SD0/DCIM/100MEDIA/" + NAME);
    private final File away = new File(StandIns.camera.root(), NAME + ".away");
    private MainActivity main;

    @After
    public void tearDown() {
        if (away.exists()) {
            away.renameTo(onCamera);
        }
    }

    private CameraVideoItemView cell() {
        return MediaScreensKit.cameraItem(main, NAME);
    }

    private MVMedia media() {
        // Reads the cell's media by reflection from the private mMvMedia field.
        return (MVMedia) Screens.field(cell(), CameraVideoItemView.class, "mMvMedia");
    }

    /** The camera's file is listed, then taken off the camera before its download is asked for. */
    private DownloadActivity failedDownloadOpened() {
        HomeTestSupport.agreedAndGranted();
        main = HomeTestSupport.startMain().get();
        MediaScreensKit.connectCamera();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        Screens.waitFor("the camera's files listed", () -> cell() != null);
        // Fails straight away if the file is not on the camera, for example when an earlier run
        // left it away.
        assertTrue(onCamera.renameTo(away));
        cell().findViewById(R.id.iv_download).performClick();
        // Waits for download status 5, which this wait labels as the failed download. The second
        // test waits for the same value again after reconnecting.
        Screens.waitFor("the download failed", () -> media().getDownloadStatus() == 5);
        cell().findViewById(R.id.photo_wall_item_photo).performClick();
        // Tapping the cell of a stopped download starts DownloadActivity. The manager is built
        // from that started intent, and its list holds exactly the one queued file.
        DownloadActivity manager = Screens.open(DownloadActivity.class, Screens.nextStarted(DownloadActivity.class));
        assertEquals(1, ((ListView) manager.findViewById(R.id.cathing)).getAdapter().getCount());
        return manager;
    }

    @Test
    public void aStoppedDownloadContinuesOnceTheCameraIsBack() throws Exception {
        DownloadActivity manager = failedDownloadOpened();
        // The camera goes away: the list closes.
        StandIns.camera.dropConnections();
        Screens.waitFor("the list closed", manager::isFinishing);

        // The camera is back with its file; the list opens from the gallery again and continues.
        away.renameTo(onCamera);
        MediaScreensKit.connectCamera();
        Screens.waitFor("the gallery shows the stopped download", () -> cell() != null && media().getDownloadStatus() == 5);
        cell().findViewById(R.id.photo_wall_item_photo).performClick();
        DownloadActivity again = Screens.open(DownloadActivity.class, Screens.nextStarted(DownloadActivity.class));
        ListView list = (ListView) again.findViewById(R.id.cathing);
        // Measures the list and lays it out at 1080 x 1920 so that its first row exists as a child
        // view that can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.status_img).performClick();
        Screens.waitFor("downloaded, the list closed", again::isFinishing);
        File copy = new File(AppStorageManager.getAlbumDir(), NAME);
        byte[] original = Files.readAllBytes(onCamera.toPath());
        // Compares only the copy's first original.length bytes against the camera file.
        assertArrayEquals(original, Arrays.copyOf(Files.readAllBytes(copy.toPath()), original.length));
    }

    @Test
    public void aCancelledDownloadLeavesTheQueue() throws Exception {
        DownloadActivity manager = failedDownloadOpened();
        // Edit mode, select all and cancel, confirmed in the dialog, must empty the downloader's
        // queue and set the media's download status back to 0.
        manager.findViewById(R.id.download_edit).performClick();
        manager.findViewById(R.id.download_select_all).performClick();
        manager.findViewById(R.id.ll_cancel_download).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        Screens.waitFor("the list closed", manager::isFinishing);
        assertTrue(MVMediaManager.sharedInstance().getMediasInDownloader().isEmpty());
        assertEquals(0, media().getDownloadStatus());
    }
}
