/*
 * Tests the batch export screen that exports several videos one after another. exportSelected
 * builds the launch intent through ClusterExportVideoActivity.startActivity, as the gallery's
 * export button would, and opens the activity that was started. One test lets two small downloaded
 * videos export and counts the files in the export album. The other uses a video too large for the
 * space estimate and expects a dialog whose only choice is to leave.
 */
package module.home.activity;

import static module.mediaplayer.PlayerTestKit.downloadedVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.open;
import static standin.Screens.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ClusterExportVideoActivityTest {

    /** The batch export screen as the gallery's export button opens it for the selected videos. */
    private static ClusterExportVideoActivity exportSelected(MVMedia... selected) {
        // A bare Activity only provides the context whose started intent is captured.
        Activity gallery = Robolectric.setupActivity(Activity.class);
        ArrayList<MVMedia> list = new ArrayList<MVMedia>();
        for (MVMedia media : selected) {
            list.add(media);
        }
        ClusterExportVideoActivity.startActivity(gallery, list);
        // The intent that startActivity produced is read back from the shadow and used to open the
        // export screen.
        return open(ClusterExportVideoActivity.class, shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void theSelectedVideosAreExportedOneAfterAnother() throws Exception {
        final ClusterExportVideoActivity export = exportSelected(
                downloadedVideo("VID_0011.MP4", 2), downloadedVideo("VID_0012.MP4", 2));
        // The status line starts at two videos in total and none done.
        assertEquals(export.getString(R.string.export_status, 2, 0),
                ((android.widget.TextView) export.findViewById(R.id.tv_cluster_export_status)).getText().toString());

        // The cancel button's text changing to the finish string marks the end of the whole batch.
        waitFor(() -> export.getString(R.string.finish).contentEquals(export.mTvCancel.getText()));
        assertEquals(View.INVISIBLE, export.findViewById(R.id.tv_cluster_export_status).getVisibility());
        File[] files = new File(AppStorageManager.getExportAlbumDir()).listFiles();
        // There is one exported file for each selected video.
        assertEquals(2, files.length);
        export.mTvCancel.performClick();
        assertTrue(export.isFinishing());
    }

    @Test
    public void withoutSpaceTheBatchOffersOnlyToLeave() throws Exception {
        // The large second argument to downloadedVideo makes the estimated output exceed the free
        // space.
        final ClusterExportVideoActivity export = exportSelected(downloadedVideo("VID_0013.MP4", 2000000));
        // The dialog already shown is recorded, so the wait catches the next dialog rather than
        // this one.
        final Dialog none = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != none);
        // With tv_cancel gone, the dialog offers only tv_ok, and pressing it closes the export
        // screen.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(export.isFinishing());
    }
}
