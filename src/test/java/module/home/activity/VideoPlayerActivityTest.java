/*
 * Covers the panoramic video player along two entry paths. The first imports a camera-format clip
 * into the album and opens it from the main screen's local list. It then goes through pause and
 * play, a seek-bar drag, a render-mode switch, a screenshot, the info panel and a confirmed
 * delete. The second connects the camera and opens a camera item, so the player streams from a
 * loopback URL, then downloads it and compares the copy with the camera's file. The player helper
 * reads the private mMediaPlayer field so each step can wait on its state.
 */
package module.home.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.madv.R;
import com.zenrinex.madv.gles.MadvTextureRenderer;
import com.zenrinex.madv.media.MVMediaManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import module.home.HomeTestSupport;
import module.home.MediaScreensKit;
import module.imagepicker.view.LocalVideoItemView;
import module.mediaeditor.utils.VideoUtil;
import module.home.view.VideoPlayerPortBottomView;
import module.mediaplayer.PanoramaControlView;
import module.mediaplayer.PlayerTestKit;
import module.mediaplayer.VideoPlayerControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Screens;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private static MediaPlayer player(VideoPlayerActivity activity) {
        // The field is read again on every call instead of once. The streaming test relies on
        // this, checking for null first while the player is not yet assigned.
        return (MediaPlayer) Screens.field(activity, VideoPlayerActivity.class, "mMediaPlayer");
    }

    @Test
    public void aGalleryVideoPlaysPausesSeeksTurnsIsCapturedAndDeleted() throws Exception {
        File video = PlayerTestKit.cameraVideo(new File(AppStorageManager.getAlbumDir(), "VID_0003.MP4"));
        HomeTestSupport.agreedAndGranted();
        // Imported from the phone before (the test's bitmap decoder cannot tell a video from an image).
        MVMediaManager.sharedInstance().importMedia(video.getPath(), null, true, true, false);
        ActivityController<MainActivity> main = HomeTestSupport.startMain();
        // Counts only shown LocalVideoItemView instances, so hidden item views do not satisfy the
        // wait; exactly one means the imported clip is listed.
        Screens.waitFor("the album imported", () -> Screens.findAll(main.get().getWindow().getDecorView(),
                LocalVideoItemView.class).stream().filter(View::isShown).count() == 1);
        Screens.findAll(main.get().getWindow().getDecorView(), LocalVideoItemView.class).get(0)
                .findViewById(R.id.photo_wall_item_photo).performClick();
        Intent intent = Screens.nextStarted(VideoPlayerActivity.class);
        // The intent started by the tap is replayed into a new VideoPlayerActivity by
        // Screens.open.
        VideoPlayerActivity activity = Screens.open(VideoPlayerActivity.class, intent);
        Screens.showSurfaces(activity.getWindow().getDecorView());
        TextView total = (TextView) activity.findViewById(R.id.video_player_total_time2);
        // Preparation is detected through the total-time label reading 00:02, not through the
        // player state.
        Screens.waitFor("the video prepared", () -> "00:02".equals(total.getText().toString()));
        Screens.waitFor("the video playing", () -> player(activity).getState() == MediaPlayer.State.PLAYING);

        // Pause and play again.
        View playPause = activity.findViewById(R.id.video_player_play_pause2);
        playPause.performClick();
        Screens.waitFor("paused", () -> player(activity).getState() == MediaPlayer.State.PAUSED);
        playPause.performClick();
        Screens.waitFor("playing again", () -> player(activity).getState() == MediaPlayer.State.PLAYING);

        // Drag the seek bar to the middle.
        View seekBar = activity.findViewById(R.id.video_player_seek_bar2);
        // The bar is measured and laid out to 1000x40 by hand, so touch x coordinates map onto its
        // width; x = 500 is its middle.
        seekBar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        seekBar.layout(0, 0, 1000, 40);
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t and their eventTime advances by 50 ms, forming one
        // gesture: down at x = 100, moved to x = 500 and released there.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 20, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500, 20, 0));
        Screens.waitFor("seeked", () -> player(activity).getCurrentPosition() >= 900);

        // Render mode and screenshot.
        VideoPlayerControlView view = (VideoPlayerControlView) activity.findViewById(R.id.video_player);
        MadvTextureRenderer renderer = (MadvTextureRenderer) Screens.field(view, PanoramaControlView.class, "mRenderer");
        activity.findViewById(R.id.video_player_pan_ball2).performClick();
        // One tap on the pan-ball button must leave the renderer's private panoramaMode field at
        // 1.
        assertEquals(1, Screens.field(renderer, MadvTextureRenderer.class, "panoramaMode"));
        activity.findViewById(R.id.iv_make_screen_shot).performClick();
        File shots = new File(AppStorageManager.getScreenShotAlbumDir());
        // The screenshot counts as saved only when the album holds exactly one file and that file
        // is non-empty, so a file still at zero length does not pass.
        Screens.waitFor("the screenshot saved", () -> shots.list() != null && shots.list().length == 1
                && new File(shots, shots.list()[0]).length() > 0);

        // The information panel, read from the file's movie header.
        if (!((VideoPlayerPortBottomView) activity.findViewById(R.id.bottom_bar_port)).isBottomBarShow()) {
            long tap = SystemClock.uptimeMillis();
            View picture = activity.findViewById(R.id.texture_view);
            picture.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 100, 100, 0));
            picture.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 10, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        activity.findViewById(R.id.more_button2).performClick();
        Screens.idle(500);
        activity.findViewById(R.id.tv_content_info).performClick();
        // Any shown TextView in the bottom bar may carry the size, so the wait scans them all for
        // 2304x1152 rather than expecting a fixed view.
        Screens.waitFor("the size shown", () -> Screens.findAll(activity.findViewById(R.id.bottom_bar_port), TextView.class)
                .stream().anyMatch(text -> text.isShown() && "2304x1152".contentEquals(text.getText())));

        // Delete after confirming.
        activity.findViewById(R.id.tv_delete).performClick();
        // Confirming deletes at once: the activity is finishing and the file is gone from the
        // album as soon as the click returns.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(video.exists());
    }

    @Test
    public void aCameraVideoStreamsFromTheCameraAndIsDownloaded() throws Exception {
        HomeTestSupport.agreedAndGranted();
        ActivityController<MainActivity> main = HomeTestSupport.startMain();
        MediaScreensKit.connectCamera();
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(1);
        Screens.waitFor("the camera's files listed", () -> MediaScreensKit.cameraItem(main.get(), "VID_0002.MP4") != null);
        MediaScreensKit.cameraItem(main.get(), "VID_0002.MP4").findViewById(R.id.photo_wall_item_photo).performClick();
        Intent intent = Screens.nextStarted(VideoPlayerActivity.class);
        assertTrue(intent.getStringExtra("VIDEO_URI").startsWith("http://127.0.0.1:"));
        VideoPlayerActivity activity = Screens.open(VideoPlayerActivity.class, intent);
        Screens.showSurfaces(activity.getWindow().getDecorView());
        // The null check comes first because the player field may not be assigned yet when this
        // wait starts.
        Screens.waitFor("the stream playing", () -> player(activity) != null && player(activity).getState() == MediaPlayer.State.PLAYING);

        activity.findViewById(R.id.download_button_layout2).performClick();
        File copy = new File(AppStorageManager.getAlbumDir(), "VID_0002.MP4");
        // Completion is detected by download_layout becoming GONE.
        Screens.waitFor("the download finished", () -> activity.findViewById(R.id.download_layout).getVisibility() == View.GONE);
        // The camera's file, then its stitching table.
        byte[] original = Files.readAllBytes(new File(StandIns.camera.root(), "SD0/DCIM/100MEDIA/VID_0002.MP4").toPath());
        // Only the first original.length bytes of the copy are compared, because the downloaded
        // file continues past the camera's bytes. videoContainsLut then confirms that the
        // stitching table is present in the copy.
        assertArrayEquals(original, Arrays.copyOf(Files.readAllBytes(copy.toPath()), original.length));
        assertTrue(VideoUtil.videoContainsLut(copy.getPath()));
    }
}
