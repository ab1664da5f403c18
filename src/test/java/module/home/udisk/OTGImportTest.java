/*
 * Tests importing from a camera attached as a USB stick. setUp builds a card folder under the
 * directory named by the madv.usb.dir system property, holding one JPEG with an extension segment
 * and one MP4. It also stores a stitching table at the path MVCameraClient derives from SERIAL,
 * then attaches a device with that serial. openStick starts the main screen, creates the service
 * it started, optionally confirms the prompt, and returns the list screen once both files are
 * listed. Tests tap each row's status icon to copy and then inspect the album, the catalogue,
 * dialogs and leftover files. tearDown deletes the stick folder and resets the free-space
 * threshold that one test raises.
 */
package module.home.udisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.ListView;
import android.widget.TextView;

import bootstrap.appContainer.AppConst;
import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.exiv2.MadvExiv2;
import com.zenrinex.exiv2.MadvExiv2Test;
import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import foundation.helper.FilesUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import module.home.HomeTestSupport;
import module.home.activity.AppLauncherActivity;
import module.home.activity.ImagePlayerActivity;
import module.home.activity.OTGActivity;
import module.home.activity.OTGConfirmActivity;
import module.home.activity.OTGConfirmOutOfAppActivity;
import module.home.activity.OTGNoSdCardActivity;
import module.mediaeditor.utils.VideoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Screens;
import standin.system.UsbStick;

/**
 * A camera plugged in as a USB stick (the device stand-in, its card made from the madv.usb.dir
 * folder, read through libaums): docked while the app runs, listed, chosen files copied into the
 * album and the catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class OTGImportTest {
    /**
     * Used to attach the device, to place the stitching table and to look up the catalogue entry,
     * so all three refer to the same camera.
     */
    private static final String SERIAL = "C360A00099";

    /**
     * The system property must be set for the run, because new File(null) throws
     * NullPointerException.
     */
    private final File stick = new File(System.getProperty("madv.usb.dir"));
    private final File folder = new File(stick, "DCIM/100MEDIA");
    private UsbDevice device;

    @Before
    public void setUp() throws Exception {
        HomeTestSupport.agreedAndGranted();
        folder.mkdirs();
        // The source photo says stitchType=1; the album copy is later expected to read 0, which
        // shows the import rewrote the field.
        MadvExiv2Test.jpeg(new File(folder, "IMG_0101.JPG"),
                MadvExiv2Test.extensionSegment("stitchType=1\ngyro=1,0,0,0,0,-1,0,1,0\n"), new byte[0]);
        Files.copy(new File("stubs/data/camera/samples/video.mp4").toPath(), new File(folder, "VID_0102AA.MP4").toPath());
        // The photo is the newest: the list shows it first.
        new File(folder, "VID_0102AA.MP4").setLastModified(1500000000000L);
        new File(folder, "IMG_0101.JPG").setLastModified(1600000000000L);
        // The camera's stitching table, kept since it was last connected over Wi-Fi.
        File lut = new File(MVCameraClient.cameraLUTFilePath(MVCameraClient.formattedCameraUUID(SERIAL)));
        lut.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/camera/FL0/lut.bin").toPath(), lut.toPath());
        // Attached only after the folder holds both files; the no-card test deletes the folder and
        // attaches again to get the opposite case.
        device = UsbStick.attach("QJXJ01FJ", SERIAL);
    }

    @After
    public void tearDown() {
        // Removes the whole card folder, so the next setUp starts empty.
        FilesUtils.delete(stick);
        // Puts back 30 * 1024 * 1024 = 31,457,280 bytes, the same value the space test restores
        // partway through.
        AppConst.sMinLeftSpaceForDownload = 30 * 1024 * 1024;
    }

    /**
     * The home screen starts the USB service, which finds the stick; with the app started for the
     * stick the list opens at once, else the user is asked first.
     */
    private ActivityController<OTGActivity> openStick(boolean launchedForStick) {
        HomeTestSupport.startMain();
        // The main screen only queues the service's intent; building and creating OTGService from
        // that intent is what lets it find the stick.
        Robolectric.buildService(OTGService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        if (!launchedForStick) {
            // Without the app being launched for the stick, OTGConfirmActivity asks first and its
            // OK button has to be tapped.
            ActivityController<OTGConfirmActivity> confirm = Robolectric.buildActivity(OTGConfirmActivity.class,
                    Screens.nextStarted(OTGConfirmActivity.class)).setup();
            confirm.get().findViewById(R.id.tv_ok).performClick();
        }
        ActivityController<OTGActivity> otg = Robolectric.buildActivity(OTGActivity.class,
                Screens.nextStarted(OTGActivity.class)).setup();
        ListView list = (ListView) otg.get().findViewById(R.id.list_view);
        // Two entries means both the JPEG and the MP4 have been read from the card.
        Screens.waitFor("the stick's files listed", () -> list.getAdapter().getCount() == 2);
        return otg;
    }

    /**
     * getChildAt indexes visible rows, so it matches the adapter position only while the list is
     * unscrolled.
     */
    private static void tapStatus(ListView list, int position) {
        // Robolectric does not lay views out by itself; without this measure and layout pass the
        // ListView has no child rows and getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(position).findViewById(R.id.iv_status).performClick();
    }

    @Test
    public void stickPluggedInStartsTheAppAndChosenFilesAreCopiedFixedAndCatalogued() throws Exception {
        // The system's USB filter picks the prompt, which starts the app for the stick.
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        // The first activity matching the ATTACHED intent through the manifest's USB filter must
        // be the out-of-app prompt.
        ResolveInfo prompt = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(attached, 0).get(0);
        assertEquals(OTGConfirmOutOfAppActivity.class.getName(), prompt.activityInfo.name);
        Robolectric.buildActivity(OTGConfirmOutOfAppActivity.class, attached).setup().get().findViewById(R.id.tv_ok).performClick();
        // Tapping OK on the prompt starts AppLauncherActivity; taking it here clears the queue
        // before openStick reads it.
        Screens.nextStarted(AppLauncherActivity.class);

        ActivityController<OTGActivity> otg = openStick(true);
        ListView list = (ListView) otg.get().findViewById(R.id.list_view);
        for (int i = 0; i < 2; i++) {
            // The item is fetched before the tap so the lambda can poll its status; each copy is
            // awaited before the next one starts.
            final OTGMedia media = (OTGMedia) list.getAdapter().getItem(i);
            tapStatus(list, i);
            Screens.waitFor("copied", () -> media.curStatus == OTGMedia.Status.Completed);
        }
        Screens.idle(200);

        File photo = new File(AppStorageManager.getAlbumDir() + "IMG_0101.JPG");
        assertEquals(0, MadvExiv2.readMadvEXIFExtensionFromJPEG(photo.getPath()).stitchType);
        File video = new File(AppStorageManager.getAlbumDir() + "VID_0102AA.MP4");
        byte[] original = Files.readAllBytes(new File(folder, "VID_0102AA.MP4").toPath());
        byte[] copied = Files.readAllBytes(video.toPath());
        // Only the first original.length bytes are compared, so bytes added past the original's
        // end do not fail the check.
        assertArrayEquals(original, Arrays.copyOf(copied, original.length));
        assertTrue(VideoUtil.videoContainsLut(video.getPath()));
        List<String> album = new ArrayList<>();
        for (MVMedia media : MVMediaManager.sharedInstance().getLocalMedias(true)) {
            album.add(media.getLocalPath());
        }
        assertTrue(album.containsAll(Arrays.asList(photo.getPath(), video.getPath())));
        // The catalogue maps the camera-side path for this serial to the album copy.
        assertEquals(photo.getPath(), MVMediaManager.sharedInstance()
                .obtainCameraMedia(SERIAL, "/tmp/SD0/DCIM/100MEDIA/IMG_0101.JPG", false).getLocalPath());

        // The copied photo opens in the player; pulling the stick out closes the player and the list.
        Screens.idle(500);
        // Row 0 is the photo, so the player's IMAGE_URI extra should name its album path.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ImagePlayerActivity player = Screens.open(ImagePlayerActivity.class, Screens.nextStarted(ImagePlayerActivity.class));
        assertEquals(photo.getPath(), player.getIntent().getStringExtra("IMAGE_URI"));
        // pullOut removes the device, and the DETACHED broadcast is sent by hand so the app's
        // receivers are told; the test then waits until both screens are finishing.
        UsbStick.pullOut(device);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        Screens.waitFor("the list closed", () -> otg.get().isFinishing() && player.isFinishing());
    }

    @Test
    public void noSpaceOrStickGoneShowsTheReasonAndLeavesNoFile() throws Exception {
        // false sends the flow through the in-app confirm prompt.
        ActivityController<OTGActivity> otg = openStick(false);
        ListView list = (ListView) otg.get().findViewById(R.id.list_view);
        OTGMedia media = (OTGMedia) list.getAdapter().getItem(0);

        // Long.MAX_VALUE / 2 = 4,611,686,018,427,387,903 bytes is more than any free space, so the
        // copy is refused before it starts and the status stays None.
        AppConst.sMinLeftSpaceForDownload = Long.MAX_VALUE / 2;
        tapStatus(list, 0);
        assertTrue(dialogText().contains(otg.get().getString(R.string.no_more_usable_space)));
        assertEquals(OTGMedia.Status.None, media.curStatus);

        AppConst.sMinLeftSpaceForDownload = 30 * 1024 * 1024;
        // With the threshold back to normal, removing the device lets the copy begin and then
        // fail, which moves the status to Error.
        UsbStick.pullOut(device);
        tapStatus(list, 0);
        Screens.waitFor("the copy failed", () -> media.curStatus == OTGMedia.Status.Error);
        Screens.idle(100);
        assertTrue(dialogText().contains(otg.get().getString(R.string.download_fail_pls_retry)));
        // Neither the .otg.tmp partial file nor the final file may be left behind after the
        // failure.
        assertFalse(new File(media.localPath + ".otg.tmp").exists());
        assertFalse(new File(media.localPath).exists());
    }

    /**
     * Joins the text of every TextView in the latest dialog, one per line, so contains checks work
     * whichever view holds the message; a dialog must already be showing.
     */
    private static String dialogText() {
        StringBuilder sb = new StringBuilder();
        for (TextView view : Screens.findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)) {
            sb.append(view.getText()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void aCameraWithoutItsCardIsReported() throws Exception {
        // Empties the card folder that setUp filled and attaches again with the same serial, so
        // the device appears without a card.
        FilesUtils.delete(stick);
        device = UsbStick.attach("QJXJ01FJ", SERIAL);
        HomeTestSupport.startMain();
        // Same start sequence as openStick, but the service should open the no-card screen instead
        // of the list.
        Robolectric.buildService(OTGService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        OTGNoSdCardActivity prompt = Screens.open(OTGNoSdCardActivity.class, Screens.nextStarted(OTGNoSdCardActivity.class));
        assertEquals(prompt.getString(R.string.find_usb_device_but_can_not_open_it_due_no_sdcard),
                ((TextView) prompt.findViewById(R.id.tv_content)).getText().toString());
    }
}
