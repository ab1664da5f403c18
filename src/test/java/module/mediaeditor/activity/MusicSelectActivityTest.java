/*
 * Carries the editor from the editor tests into the music chooser and back. The first test lists
 * the bundled track, downloads one from the backend's list, checks that a track stopped while
 * preparing stays silent, chooses the download for the clip and exports it. It then deletes the
 * download and checks that the editor drops it. The second test mixes the bundled track into a
 * clip without sound and checks the exported audio's timing. The export helper recognises the
 * result dialog as one newer than before save that has a tv_ok button.
 */
package module.mediaeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.open;
import static standin.Screens.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.MetaDataParserFactory;
import com.zenrinex.android.media.Mp4Fixture;
import com.zenrinex.android.media.TrackInfo;
import com.zenrinex.android.media.internal.AccessUnit;
import com.zenrinex.android.media.internal.MediaParser;
import com.zenrinex.android.media.internal.MediaParserFactory;
import com.zenrinex.madv.R;

import foundation.activeandroid.query.Select;

import java.io.File;

import module.protocol.AUDIOS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.Screens;

@RunWith(RobolectricTestRunner.class)
public class MusicSelectActivityTest {

    /**
     * The label that the tests compare with the add and change strings to tell whether the editor
     * holds a chosen track.
     */
    private static String addOrChange(MediaEditorActivity editor) {
        return ((TextView) editor.findViewById(R.id.add_change_music)).getText().toString();
    }

    @Test
    public void musicIsDownloadedChosenForTheClipAndDeletedAgain() throws Exception {
        final MediaEditorActivity editor = MediaEditorActivityTest.editorFromPlayer();
        // The music tab shows the music panel, whose add button opens the choice for a result.
        editor.findViewById(R.id.media_tab_music).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.music_view).getVisibility());
        editor.findViewById(R.id.add_change_music).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // The chooser opens with the very intent the editor started for a result, as the system
        // would.
        assertEquals(MusicSelectActivity.INTENT_KEY, request.requestCode);
        final MusicSelectActivity music = open(MusicSelectActivity.class, request.intent);

        // The bundled track is copied into the audios folder and listed first.
        final ListView local = (ListView) music.findViewById(R.id.local_music_list);
        assertTrue(new File(AppStorageManager.getAudiosDir(), "Various Artists-Strawberry.mp3").length() > 0);
        assertTrue(((AUDIOS) local.getAdapter().getItem(0)).isNative);

        // The backend's list; the first track is downloaded into the audios folder and saved.
        music.findViewById(R.id.more_music_btn).performClick();
        final ListView more = (ListView) music.findViewById(R.id.music_download_list);
        // Two adapter items and two child views: the rows must be laid out before they can be
        // clicked.
        waitFor(() -> more.getAdapter().getCount() == 2 && more.getChildCount() == 2);

        // A track stopped while it is still being prepared stays silent.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((AUDIOS) more.getAdapter().getItem(0)).url),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The first tap starts preparing the track and the second stops it. No looper runs between
        // them, so the stop comes while the track is still being prepared.
        more.getChildAt(0).findViewById(R.id.music_icon).performClick();
        more.getChildAt(0).findViewById(R.id.music_icon).performClick();
        // 100 ms of looper time lets any queued prepare callback run before mMediaPlayer is read
        // by reflection.
        Screens.idle(100);
        assertFalse(((MediaPlayer) Screens.field(music, MusicSelectActivity.class, "mMediaPlayer")).isPlaying());
        more.getChildAt(0).findViewById(R.id.download_button).performClick();
        // The download counts as done once its AUDIOS row is saved, and its file must not be
        // empty.
        waitFor(() -> new Select().from(AUDIOS.class).execute().size() == 1);
        final AUDIOS downloaded = new Select().from(AUDIOS.class).executeSingle();
        assertTrue(new File(downloaded.musicLocalPath).length() > 0);

        // Chosen in the local list and handed back to the editor (event SELECT_MUSIC_FOR_EDITOR).
        music.findViewById(R.id.local_music_btn).performClick();
        // The bundled track is listed first, so position 1 is the download.
        waitFor(() -> local.getAdapter().getCount() == 2 && local.getChildCount() == 2);
        local.performItemClick(local.getChildAt(1), 1, 1);
        music.findViewById(R.id.complete_btn).performClick();
        assertTrue(music.isFinishing());
        assertEquals(editor.getString(R.string.media_edit_music_change), addOrChange(editor));
        // Destroys the finished chooser before the editor is used again.
        Screens.destroyFinished();

        // The clip is exported with the music mixed into its sound.
        File exported = export(editor);
        // The 2 s clip is exported untrimmed, so its length must stay above 1500 ms with the music
        // in.
        assertTrue(MetaDataParserFactory.create(exported.getPath()).getMetaData().getLong("dura") > 1500);

        // Reopened with the choice; deleting the track drops it from the clip (event
        // DELETE_DOWNLOADED_MUSIC).
        editor.findViewById(R.id.add_change_music).performClick();
        final MusicSelectActivity again = open(MusicSelectActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent);
        final ListView list = (ListView) again.findViewById(R.id.local_music_list);
        waitFor(() -> list.getChildCount() == 2);
        // Calls the long-click listener directly, as a long press on the downloaded row would. The
        // delete is then confirmed in the dialog it shows.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals(0, new Select().from(AUDIOS.class).execute().size());
        // The editor held the deleted track, so its label goes back to add.
        assertEquals(editor.getString(R.string.media_edit_music_add), addOrChange(editor));
    }

    /** Saves the editor's clip and waits for the export's result dialog; the exported file. */
    private static File export(MediaEditorActivity editor) {
        final Dialog before = ShadowDialog.getLatestDialog();
        editor.findViewById(R.id.save_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok) != null);
        // Takes the first listed file. This works because the export folder holds only this
        // export.
        return new File(AppStorageManager.getExportAlbumDir()).listFiles()[0];
    }

    @Test
    public void musicAloneIsTimedByTheLengthOfItsFrames() throws Exception {
        // A clip without sound: the exported sound is the music alone.
        new File(AppStorageManager.getAlbumDir()).mkdirs();
        File video = Mp4Fixture.write(new File(AppStorageManager.getAlbumDir(), "VID_0008.MP4"), 2304, 1152, 60, false);
        // Opened straight through MEDIA_URI rather than from the player.
        final MediaEditorActivity editor = open(MediaEditorActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MediaEditorActivity.class).putExtra(MediaEditorActivity.MEDIA_URI, video.getPath()));
        waitFor(() -> editor.findViewById(R.id.save_button).isEnabled());
        editor.findViewById(R.id.media_tab_music).performClick();
        editor.findViewById(R.id.add_change_music).performClick();
        final MusicSelectActivity music = open(MusicSelectActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent);
        final ListView local = (ListView) music.findViewById(R.id.local_music_list);
        // One row: only the bundled track, since nothing was downloaded in this test.
        waitFor(() -> local.getChildCount() == 1);
        local.performItemClick(local.getChildAt(0), 0, 0);
        music.findViewById(R.id.complete_btn).performClick();
        Screens.destroyFinished();

        File exported = export(editor);
        MediaParser parser = MediaParserFactory.createParser(exported.getPath(), 0L, Long.MAX_VALUE, -1, null, null);
        // The shortest step between the audio samples' times: one frame, 1024 samples at 48 kHz.
        long last = -1;
        // step starts at Long.MAX_VALUE so that the first real gap replaces it, and last starts at
        // -1 so that no gap is measured before the first unit.
        long step = Long.MAX_VALUE;
        for (AccessUnit unit = parser.dequeueAccessUnit(TrackInfo.TrackType.AUDIO); unit.status == AccessUnit.OK;
                unit = parser.dequeueAccessUnit(TrackInfo.TrackType.AUDIO)) {
            // Units not later than the latest time seen are skipped, so repeated or out-of-order
            // times never give a zero or negative step.
            if (last >= 0 && unit.timeUs > last) {
                step = Math.min(step, unit.timeUs - last);
            }
            last = Math.max(last, unit.timeUs);
        }
        parser.release();
        // 1024 * 1000000 / 48000 is 21333.33, which long division truncates to 21333 µs.
        assertEquals(1024 * 1000000L / 48000, step);
    }
}
