/*
 * Each test copies a sample clip into the screenshot album under a .mp4.tmp name and registers its
 * media info with ShadowMediaPlayer. It then opens the recording preview on the clip and fires the
 * fake surface callbacks by hand, then waits for playback. network swaps the active network info
 * on the ConnectivityManager shadow and broadcasts CONNECTIVITY_ACTION to drive the pause and
 * resume path. The seek test calls the preview's seek-bar listener methods directly.
 */
package module.home.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.ConnectivityCheckManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import standin.Screens;
import uikit.component.SpotSeekBar;

/**
 * The plain player (the recording preview): playback pauses when the phone loses its network or
 * falls back to mobile data, and resumes when the user agrees.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerNormalActivityTest {

    /**
     * type is a ConnectivityManager TYPE_ constant, and connected sets both the detailed and the
     * coarse state so they agree. Changing the shadow alone notifies no receiver, hence the
     * broadcast, and the idle lets the receiver run before the caller asserts.
     */
    private static void network(int type, boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.idle(100);
    }

    /** The screen-recording preview of a copy of the sample video, playing. */
    private static RecordingPreviewActivity playingPreview(String name) throws Exception {
        File recording = new File(AppStorageManager.getScreenShotAlbumDir(), name + ".mp4.tmp");
        recording.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/camera/samples/video.mp4").toPath(), recording.toPath());
        // Registers the clip's path as a data source with duration 2000 and preparation delay 0,
        // so ShadowMediaPlayer has info for it and prepares it without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        RecordingPreviewActivity preview = Screens.open(RecordingPreviewActivity.class,
                new Intent().putExtra("VIDEO_URI", recording.getPath()));
        SurfaceView surface = (SurfaceView) preview.findViewById(R.id.video_surface);
        // A Robolectric SurfaceView does not create a surface on its own, so every callback
        // registered on its fake holder is told surfaceCreated before playback is awaited.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        MediaPlayer player = (MediaPlayer) Screens.field(preview, VideoPlayerNormalActivity.class, "player");
        Screens.waitFor("playing", player::isPlaying);
        return preview;
    }

    @Test
    public void playbackPausesWhenTheNetworkGoesOrTurnsMobile() throws Exception {
        // The manager listens through the first application it was given; this test's is new.
        Field instance = ConnectivityCheckManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Runs before playingPreview, so any manager the preview obtains is created anew instead
        // of being reused from an earlier test.
        instance.set(null, null);
        RecordingPreviewActivity preview = playingPreview("20240102101500");
        MediaPlayer player = (MediaPlayer) Screens.field(preview, VideoPlayerNormalActivity.class, "player");

        // Connected mobile data must pause playback and raise a dialog; agreeing with tv_ok
        // resumes it.
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertFalse(player.isPlaying());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(player.isPlaying());

        // A disconnected Wi-Fi network pauses playback too, and no dialog answer is given
        // afterwards.
        network(ConnectivityManager.TYPE_WIFI, false);
        assertFalse(player.isPlaying());
    }

    /** A drag on the seek bar while the video plays: playback goes on from where it was dropped. */
    @Test
    public void playbackGoesOnAfterSeeking() throws Exception {
        RecordingPreviewActivity preview = playingPreview("20240102101600");
        MediaPlayer player = (MediaPlayer) Screens.field(preview, VideoPlayerNormalActivity.class, "player");

        SpotSeekBar seekBar = (SpotSeekBar) preview.findViewById(R.id.video_player_seek_bar);
        // The three listener calls are made in the order a real drag produces them: start, a
        // user-initiated change to 500, then stop.
        preview.onStartTrackingTouch(seekBar);
        preview.onProgressChanged(seekBar, 500, true);
        preview.onStopTrackingTouch(seekBar);
        Screens.waitFor("playing after the seek", player::isPlaying);
    }
}
