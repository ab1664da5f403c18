/*
 * Covers recording from the player's record-screen button through to the preview. recordFromPlayer
 * opens a downloaded clip in the player and follows the started intent into the recording screen.
 * There it picks ratio, render mode, speed and watermark, records until the duration label
 * changes, and opens the preview that is handed the temporary file. The tests then save the
 * recording and check its 1080x1920 output, discard it, or save and then give up, checking what is
 * left in the screenshot album each time.
 */
package module.home.activity.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.open;
import static standin.Screens.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.MetaData;
import com.zenrinex.android.media.MetaDataParserFactory;
import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import java.io.File;
import java.nio.file.Files;

import module.home.activity.RecordingPreviewActivity;
import module.home.activity.VideoPlayerActivity;
import module.mediaplayer.PlayerTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Screens;

@RunWith(RobolectricTestRunner.class)
public class RecordingScreenActivity122Test {

    /**
     * From the player's record-screen button: 9:16, second render mode, quarter speed, watermark,
     * play, record a while, pause, next step; returns the preview the screen opens.
     */
    private static RecordingPreviewActivity recordFromPlayer(String name) throws Exception {
        MVMedia media = PlayerTestKit.downloadedVideo(name, 2);
        VideoPlayerActivity player = open(VideoPlayerActivity.class, PlayerTestKit.playerIntent(media));
        PlayerTestKit.waitForPlayer(player);
        // The record-screen handler is called directly instead of through a button, and the intent
        // it starts is checked to name RecordingScreenActivity122.
        player.onRecordingScreenClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(RecordingScreenActivity122.class.getName(), intent.getComponent().getClassName());
        Screens.destroyFinished();
        final RecordingScreenActivity122 screen = open(RecordingScreenActivity122.class, intent);
        PlayerTestKit.waitForPlayer(screen);
        // The wait covers both the speed title and more than one render-mode entry, because
        // getChildAt(1) below needs a second child.
        waitFor(() -> screen.findViewById(R.id.tv_play_speed_title) != null
                && ((ViewGroup) screen.findViewById(R.id.ll_render_mode_container)).getChildCount() > 1);

        screen.findViewById(R.id.tv_screen_ratio_9_16).performClick();
        assertTrue(screen.findViewById(R.id.tv_screen_ratio_9_16).isSelected());
        screen.findViewById(R.id.iv_render_mode).performClick();
        ((ViewGroup) screen.findViewById(R.id.ll_render_mode_container)).getChildAt(1).performClick();
        screen.findViewById(R.id.iv_record_play_speed).performClick();
        ViewGroup controls = (ViewGroup) screen.findViewById(R.id.cl_control_container);
        // The speed icons close the panel: 1/4x, 1/2x, 1x, 2x for this video.
        controls.getChildAt(controls.getChildCount() - 4).performClick();
        screen.findViewById(R.id.iv_setting_panel).performClick();
        screen.findViewById(R.id.iv_switcher_watermark).performClick();
        screen.findViewById(R.id.iv_close_setting).performClick();

        screen.findViewById(R.id.iv_record_play).performClick();
        screen.findViewById(R.id.tv_recording_control).performClick();
        // Starting the recording must create exactly one 14-digit .mp4.tmp file, so the screenshot
        // album has to be empty beforehand.
        File[] recording = new File(AppStorageManager.getScreenShotAlbumDir()).listFiles();
        assertEquals(1, recording.length);
        assertTrue(recording[0].getName().matches("\\d{14}\\.mp4\\.tmp"));
        // Recorded until the duration shown has moved on.
        final TextView duration = (TextView) screen.findViewById(R.id.tv_recording_duration);
        // The label text is captured before recording advances, so the wait below ends only once
        // it differs.
        final String zero = duration.getText().toString();
        waitFor(() -> !zero.equals(duration.getText().toString()));
        // A second tap on the same control pauses the recording; next step then finishes the
        // screen and starts the preview.
        screen.findViewById(R.id.tv_recording_control).performClick();
        screen.findViewById(R.id.tv_next_step).performClick();
        waitFor(screen::isFinishing);
        Intent preview = shadowOf(screen).getNextStartedActivity();
        // The preview must be given the very .tmp path the recording created.
        assertEquals(recording[0].getPath(), preview.getStringExtra("VIDEO_URI"));
        Screens.destroyFinished();
        return open(RecordingPreviewActivity.class, preview);
    }

    @Test
    public void aRecordingIsSavedIntoTheScreenshotAlbum() throws Exception {
        final RecordingPreviewActivity preview = recordFromPlayer("VID_0006.MP4");
        // Saving is not finished when the click returns, so the dialog shown before it is kept and
        // the wait ends when a different one appears.
        final Dialog before = ShadowDialog.getLatestDialog();
        preview.findViewById(R.id.tv_save).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);

        File[] saved = new File(AppStorageManager.getScreenShotAlbumDir()).listFiles();
        assertEquals(1, saved.length);
        // Exactly one file remains and it ends in .mp4 rather than .mp4.tmp, so saving replaced
        // the temporary file instead of adding a second one.
        assertTrue(saved[0].getName().matches("\\d{14}\\.mp4"));
        MetaData data = MetaDataParserFactory.create(saved[0].getPath()).getMetaData();
        // The metadata keys widt and heig give 1080 by 1920, the portrait shape of the 9:16 ratio
        // chosen during recording.
        assertEquals(1080, data.getInteger("widt"));
        assertEquals(1920, data.getInteger("heig"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aDiscardedRecordingIsDeleted() throws Exception {
        final RecordingPreviewActivity preview = recordFromPlayer("VID_0007.MP4");
        // Cancel asks for confirmation first; tv_ok on that dialog finishes the preview and leaves
        // the album with no files at all.
        preview.findViewById(R.id.tv_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(preview.isFinishing());
        assertEquals(0, new File(AppStorageManager.getScreenShotAlbumDir()).listFiles().length);
    }

    /** Saved, save tapped again, then given up: the saved recording stays in the album. */
    @Test
    public void aSavedRecordingOutlivesGivingUp() throws Exception {
        // The .tmp file is made from the sample clip instead of by recording, and the finally
        // block deletes the saved copy whatever the assertions do.
        File recording = new File(AppStorageManager.getScreenShotAlbumDir(), "20240102101500.mp4.tmp");
        File saved = new File(AppStorageManager.getScreenShotAlbumDir(), "20240102101500.mp4");
        recording.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/camera/samples/video.mp4").toPath(), recording.toPath());
        try {
            RecordingPreviewActivity preview = open(RecordingPreviewActivity.class,
                    new Intent().putExtra("VIDEO_URI", recording.getPath()));
            preview.findViewById(R.id.tv_save).performClick();
            // The first save's dialog is dismissed and save is tapped a second time before backing
            // out. Confirming must then remove the .tmp and keep the .mp4.
            ShadowDialog.getLatestDialog().dismiss();
            preview.findViewById(R.id.tv_save).performClick();
            preview.onBackPressed();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
            assertTrue(preview.isFinishing());
            assertFalse(recording.exists());
            assertTrue(saved.isFile());
        } finally {
            saved.delete();
        }
    }
}
