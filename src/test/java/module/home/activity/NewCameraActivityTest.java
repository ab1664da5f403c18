/*
 * Runs NewCameraActivity against StandIns.camera, whose files under root() serve as the camera's
 * storage. Each test connects through CameraTestSupport, opens the screen with Screens.open and
 * clicks its controls. It then polls with waitFor until the camera client, the card's media
 * folder, the views or a toast show the expected state. Counting the files in SD0/DCIM/100MEDIA
 * before and after a shot shows what the camera saved. Tests that change the camera mode or
 * sub-mode set it back before they end, and the card test restores the card directory in a finally
 * block.
 */
package module.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.click;
import static standin.Screens.waitFor;

import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.CameraTestSupport;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.model.SDCardWhiteListCache;

import foundation.helper.FilesUtils;
import foundation.helper.SystemInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import module.CustomMessageConstant;
import module.mediaplayer.VideoPlayerControlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Screens;
import standin.StandIns;
import uikit.component.EventHelper;

/** The shooting screen against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewCameraActivityTest {

    /**
     * The shared MVCameraClient instance, used to read and set the camera state behind the screen.
     */
    private final MVCameraClient client = MVCameraClient.getInstance();
    /**
     * Message.what codes received through EventHelper while this test is registered.
     */
    private final List<Integer> events = new ArrayList<>();

    @After
    public void tearDown() {
        EventHelper.unRegister(this);
    }

    /**
     * EventHelper calls this with each posted event; the cast means any event that is not a
     * Message throws a ClassCastException.
     */
    public void onEvent(Object event) {
        events.add(((Message) event).what);
    }

    /**
     * Lists the names in the card's media folder; if the folder is missing, list returns null and
     * Arrays.asList throws a NullPointerException.
     */
    private static List<String> card() {
        return Arrays.asList(new File(StandIns.camera.root(), "SD0/DCIM/100MEDIA").list());
    }

    /** Live preview over RTSP, a photo, a filter the camera reports, and the shot's thumbnail back to the gallery. */
    @Test
    public void photo_previewShotThumbnailBackToGallery() throws Exception {
        CameraTestSupport.connect();
        final NewCameraActivity screen = Screens.open(NewCameraActivity.class);
        final VideoPlayerControlView player = (VideoPlayerControlView) screen.findViewById(R.id.video_player_control);
        // The preview counts as live once the player reaches PLAYING.
        waitFor(() -> player.getPlayState() == MediaPlayer.State.PLAYING);

        final int before = card().size();
        click(screen, R.id.new_camera_control_camera_btn);
        // Waits for exactly one new file on the card and for the client to record the most recent
        // media.
        waitFor(() -> card().size() == before + 1 && client.connectingCamera().recentMedia != null);
        final ImageView preview = (ImageView) screen.findViewById(R.id.new_camera_control_preview);
        waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);

        // The third argument sets filter 2, which the player must pick up from the camera's
        // report.
        client.setCameraMode(1, 0, 2);
        waitFor(() -> player.getFilterID() == 2);

        // Registers only now, so events holds just what the preview click posts.
        EventHelper.register(this);
        click(screen, R.id.new_camera_control_preview);
        assertTrue(screen.isFinishing());
        assertTrue(events.contains(CustomMessageConstant.OPEN_ALBUM_FROM_CAMERA_PREVIEW));
    }

    /** Video mode, recording with its timer, stop; the new video is on the card. */
    @Test
    public void video_recordWithTimer() throws Exception {
        CameraTestSupport.connect();
        NewCameraActivity screen = Screens.open(NewCameraActivity.class);
        click(screen, R.id.new_camera_control_video);
        // The video button puts the camera in mode 0; clicking the camera button at the end of the
        // test returns it to mode 1.
        waitFor(() -> client.connectingCamera().getCameraMode() == 0);
        final int before = card().size();
        click(screen, R.id.new_camera_control_videotape_btn);
        final TextView time = (TextView) screen.findViewById(R.id.new_camera_video_time);
        // Waits for the timer to read between 00:01 and 00:09, which shows it counts while
        // recording.
        waitFor(() -> time.getText().toString().matches("00:0[1-9]"));
        click(screen, R.id.rl_micro_shooting_progress);
        // Stopping the recording adds two files to the card, so the count rises by 2.
        waitFor(() -> !client.isVideoShooting() && card().size() == before + 2);
        click(screen, R.id.new_camera_control_camera);
        waitFor(() -> client.connectingCamera().getCameraMode() == 1);
    }

    /** Self-timer: the countdown shows, then the photo; interval: photos until the shutter again. */
    @Test
    public void photo_selfTimerAndInterval() throws Exception {
        CameraTestSupport.connect();
        NewCameraActivity screen = Screens.open(NewCameraActivity.class);
        click(screen, R.id.new_camera_control_timer);
        // The timer button sets sub-mode 2; the later waits show that interval is sub-mode 3 and
        // that sub-mode 1 is restored at the end.
        waitFor(() -> client.connectingCamera().getCameraSubMode() == 2);
        final int before = card().size();
        click(screen, R.id.new_camera_control_camera_btn);
        final TextView timer = (TextView) screen.findViewById(R.id.new_camera_timer_text);
        // While visible, the countdown shows a digit from 1 to 3; it hides once the photo is on
        // the card.
        waitFor(() -> timer.getVisibility() == View.VISIBLE && timer.getText().toString().matches("[1-3]"));
        waitFor(() -> card().size() == before + 1 && timer.getVisibility() == View.GONE);
        // Clicking the timer again switches it off before interval mode is chosen.
        click(screen, R.id.new_camera_control_timer);

        click(screen, R.id.tv_shooting_mode_interval);
        waitFor(() -> client.connectingCamera().getCameraSubMode() == 3);
        click(screen, R.id.new_camera_control_camera_btn);
        final TextView count = (TextView) screen.findViewById(R.id.camera_delay_mode);
        final String one = screen.getString(R.string.interval_shoot_ing, 1);
        // The label shows the interval_shoot_ing text with count 1 while the first interval photo
        // is taken.
        waitFor(() -> count.getVisibility() == View.VISIBLE && one.equals(count.getText().toString()));
        click(screen, R.id.new_camera_control_camera_btn);
        // The second shutter click stops interval shooting; one interval photo plus the self-timer
        // photo gives before + 2.
        waitFor(() -> !MVCameraClient.isIntervalShooting() && card().size() == before + 2);
        click(screen, R.id.tv_shooting_mode_interval);
        waitFor(() -> client.connectingCamera().getCameraSubMode() == 1);
    }

    /** The easy-password prompt leads to the Wi-Fi screen; the battery panel shows the camera's values. */
    @Test
    public void prompts_easyPasswordAndBatteryPanel() throws Exception {
        CameraTestSupport.connect();
        NewCameraActivity screen = Screens.open(NewCameraActivity.class);
        // The screen warns about the easy password when it opens, and confirming the warning opens
        // the camera Wi-Fi settings.
        waitFor(() -> Screens.dialog(screen.getString(R.string.password_so_easy)) != null);
        Screens.dialog(screen.getString(R.string.password_so_easy)).findViewById(R.id.tv_ok).performClick();
        assertEquals(CameraSettingWiFiActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        click(screen, R.id.iv_camera_setting_battery);
        View panel = screen.findViewById(R.id.ll_panel_container);
        // Formats the client's free card size the same way the panel does, so the panel text can
        // be matched by its prefix.
        String free = FilesUtils.formatSDStorageFromKb(client.sdCardFreeSize());
        assertTrue(Screens.findAll(panel, TextView.class).stream().anyMatch(t -> t.getText().toString().startsWith("80%")));
        assertTrue(Screens.findAll(panel, TextView.class).stream().anyMatch(t -> t.getText().toString().startsWith(free)));
    }

    /** Card pulled (toast, shot refused), put back (white-list check through the cache), full. */
    @Test
    public void sdCard_missingWhiteListFull() throws Exception {
        // Setting this flag makes mounting a card run the white-list check.
        SystemInfo.setFirstConnectToCameraOrMountedWhiteGraySDCard(true);
        CameraTestSupport.connect();
        NewCameraActivity screen = Screens.open(NewCameraActivity.class);
        String advice = screen.getString(R.string.pls_use_recommended_card_to_ensure_greatest_practice);
        // A cached white-list row with the card's identifiers; while it exists, putting the card
        // back shows no advice dialog.
        SDCardWhiteListCache listed = new SDCardWhiteListCache();
        listed.sdMid = 27;
        listed.sdOid = 21328;
        listed.sdPnm = "EB1QT";
        listed.save();
        File sd = new File(StandIns.camera.root(), "SD0");
        File out = new File(StandIns.camera.root(), "SD0.out");
        File big = new File(sd, "big.bin");
        try {
            swapCard(sd, out, false);
            assertEquals(screen.getString(R.string.sd_card_not_found), ShadowToast.getTextOfLatestToast());
            click(screen, R.id.new_camera_control_camera_btn);
            waitFor(() -> screen.getString(R.string.madv_errmsg_no_sdcard).equals(ShadowToast.getTextOfLatestToast()));
            swapCard(out, sd, true);
            assertNull(Screens.dialog(advice));
            // Deleting the row leaves the same card unlisted, so the next time it is put back the
            // advice dialog appears.
            listed.delete();
            swapCard(sd, out, false);
            swapCard(out, sd, true);
            waitFor(() -> Screens.dialog(advice) != null);

            try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
                // Extends the file to 40 GiB (40 << 30 bytes), after which the camera reports the
                // card full.
                file.setLength(40L << 30);
            }
            StandIns.camera.storageChanged();
            waitFor(() -> screen.getString(R.string.sd_card_full).equals(ShadowToast.getTextOfLatestToast()));
            click(screen, R.id.new_camera_control_camera_btn);
            waitFor(() -> screen.getString(R.string.madv_errmsg_sdcard_full).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Puts the card back and deletes the big file even if an assert fails, so later tests
            // see a normal card; renameTo only returns false if the card is already in place.
            out.renameTo(sd);
            big.delete();
        }
    }

    /**
     * Renames the card directory to pull the card or put it back, tells the camera its storage
     * changed, and waits until the client's mounted state equals mounted.
     */
    private void swapCard(File from, File to, final boolean mounted) {
        assertTrue(from.renameTo(to));
        StandIns.camera.storageChanged();
        waitFor(() -> client.isSDCardMounted() == mounted);
    }

    /** The camera gone while recording: the screen says so and closes. */
    @Test
    public void video_cameraGoneMidShot() throws Exception {
        CameraTestSupport.connect();
        NewCameraActivity screen = Screens.open(NewCameraActivity.class);
        click(screen, R.id.new_camera_control_video);
        waitFor(() -> client.connectingCamera().getCameraMode() == 0);
        click(screen, R.id.new_camera_control_videotape_btn);
        waitFor(client::isVideoShooting);
        // Drops every connection to the camera while it is still recording.
        StandIns.camera.dropConnections();
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.camera_on_disconnect), ShadowToast.getTextOfLatestToast());

        // The recording keeps running on the camera; after reconnecting, stopping it adds two
        // files, and the mode is set back to photo for later tests.
        final int before = card().size();
        CameraTestSupport.connect();
        client.stopShooting();
        waitFor(() -> card().size() == before + 2);
        client.setCameraMode(1, 1, 0);
        waitFor(() -> client.connectingCamera().getCameraMode() == 1);
    }
}
