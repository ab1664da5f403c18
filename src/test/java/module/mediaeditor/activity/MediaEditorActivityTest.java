/*
 * Drives the video editor end to end under Robolectric. editorFromPlayer reaches the editor the
 * way the player's edit button does. The tests then work the screen with synthetic touches and
 * clicks, and they run the main looper until the player, the filter seek or the export reaches the
 * asserted state. The trim range and speed chosen in the first test shape both the preview and the
 * exported file, whose length and catalogue entry are checked. The second test pauses and resumes
 * the editor mid-export and checks that the export still completes.
 */
package module.mediaeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.find;
import static standin.Screens.open;
import static standin.Screens.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.android.media.MetaDataParserFactory;
import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import java.io.File;

import module.home.activity.VideoPlayerActivity;
import module.mediaeditor.view.RangeSeekBar;
import module.mediaplayer.PlayerTestKit;
import module.mediaplayer.VideoPlayerControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Screens;

@RunWith(RobolectricTestRunner.class)
public class MediaEditorActivityTest {

    /** The editor as the player of a downloaded camera video opens it (edit button). */
    static MediaEditorActivity editorFromPlayer() throws Exception {
        File video = PlayerTestKit.cameraVideo(new File(AppStorageManager.getAlbumDir(), "VID_0005.MP4"));
        MVMedia media = MVMedia.create();
        media.setLocalPath(video.getPath());
        media.setMediaType(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("MEDIA_FROM", 1).putExtra("VIDEO_URI", video.getPath()).putExtra("MV_MEDIA", media);
        VideoPlayerActivity player = open(VideoPlayerActivity.class, intent);
        PlayerTestKit.waitForPlayer(player);
        player.onEditClick(null);
        Intent edit = shadowOf(player).getNextStartedActivity();
        assertEquals(MediaEditorActivity.class.getName(), edit.getComponent().getClassName());
        // Destroys the screens already finishing, as the system would, before the editor starts.
        Screens.destroyFinished();
        final MediaEditorActivity editor = open(MediaEditorActivity.class, edit);
        waitFor(() -> editor.findViewById(R.id.save_button).isEnabled());
        return editor;
    }

    /**
     * A down and an up at the same x, 50 ms apart, at a fixed y of 10 inside the view. On a
     * SeekBar this is a tap that sets progress from x.
     */
    private static void touch(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /**
     * With one move between down and up, the handle jumps straight from fromX to toX.
     */
    private static void drag(RangeSeekBar bar, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void previewsTheCutFilteredClipAndExportsItIntoTheAlbum() throws Exception {
        final MediaEditorActivity editor = editorFromPlayer();
        final VideoPlayerControlView player = find(editor.getWindow().getDecorView(), VideoPlayerControlView.class);
        assertEquals(MediaPlayer.Mode.PREVIEW, player.getPlayerMode());
        waitFor(() -> player.getPlayState() == MediaPlayer.State.PLAYING);

        // The start handle moves a quarter in: the clip starts about 0.5 s into the 2 s video.
        RangeSeekBar range = find(editor.getWindow().getDecorView(), RangeSeekBar.class);
        // Starting one pixel inside the left padding grabs the start handle where it rests at the
        // left end.
        drag(range, range.getPaddingLeft() + 1, range.getWidth() / 4f);
        assertTrue(range.getMinValue() > 0);
        // Half speed: the third of the speed bar's eight steps.
        SeekBar speed = (SeekBar) editor.findViewById(R.id.fps_seek_bar);
        // The x is the left padding plus 3.2/8 of the track between the paddings. The extra 0.2
        // keeps the tap clear of a step boundary so that it lands on progress 3.
        touch(speed, speed.getPaddingLeft() + (speed.getWidth() - speed.getPaddingLeft() - speed.getPaddingRight()) * 3.2f / 8);
        assertEquals(3, speed.getProgress());
        editor.findViewById(R.id.play_pause_button).performClick();
        waitFor(() -> player.getPlayState() == MediaPlayer.State.PLAYING
                && player.getCurrentPlayPosition() >= 400);
        waitFor(() -> player.getPlayState() == MediaPlayer.State.COMPLETED);

        editor.findViewById(R.id.media_tab_filter).performClick();
        AdapterView<?> filters = (AdapterView<?>) editor.findViewById(R.id.filter_list_view);
        filters.performItemClick(filters.getChildAt(1), 1, 1);
        // The filter panel's bar spans the clip: its middle is the middle of the clip.
        final int clipStart = (int) (2000 * range.getMinValue() / range.getMaxValue());
        final SeekBar bar = (SeekBar) editor.findViewById(R.id.filter_view).findViewById(R.id.progress_seek_bar);
        // Until it is laid out the bar has no width, and a tap at half of zero would seek to its
        // start.
        waitFor(() -> bar.getWidth() > 0);
        touch(bar, bar.getWidth() / 2f);
        waitFor(() -> Math.abs(player.getCurrentPlayPosition() - (clipStart + 2000) / 2) < 150);

        // The wait below accepts only a dialog newer than this one that has a tv_ok button, which
        // it takes as the export's result.
        final Dialog before = ShadowDialog.getLatestDialog();
        editor.findViewById(R.id.save_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok) != null);
        // The export folder starts empty in each test, so one file means this export wrote exactly
        // one.
        File[] files = new File(AppStorageManager.getExportAlbumDir()).listFiles();
        assertEquals(1, files.length);
        // The clip (about 1.5 s of the 2 s) at half speed.
        long duration = MetaDataParserFactory.create(files[0].getPath()).getMetaData().getLong("dura");
        // About 1.5 s at half speed gives about 3000 ms. The bounds allow for the handle landing a
        // little off the quarter.
        assertTrue(duration + " ms", duration > 2800 && duration < 4000);
        assertEquals(1, MVMedia.querySavedMedias(null, null, files[0].getPath()).size());

        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(editor.isFinishing());
    }

    /** Leaving the editor and coming back while the trimmed clip exports lets the export finish. */
    @Test
    public void exportOfTrimmedClipSurvivesLeavingAndReturning() throws Exception {
        final MediaEditorActivity editor = editorFromPlayer();
        RangeSeekBar range = find(editor.getWindow().getDecorView(), RangeSeekBar.class);
        drag(range, range.getPaddingLeft() + 1, range.getWidth() / 4f);

        final Dialog before = ShadowDialog.getLatestDialog();
        editor.findViewById(R.id.save_button).performClick();
        // Pause, stop, restart and resume the editor while the export runs. The same result dialog
        // must still appear, and only one file may be written.
        Screens.leaveAndReturn(editor);
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok) != null);
        assertEquals(1, new File(AppStorageManager.getExportAlbumDir()).listFiles().length);
    }
}
