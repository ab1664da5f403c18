package module.mediaeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.open;
import static standin.Screens.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.AdapterView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import module.home.activity.ImagePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Screens;

@RunWith(RobolectricTestRunner.class)
public class ImageEditorActivityTest {

    @Test
    public void aFilteredPanoramaIsSavedAsANewAlbumPhotoAndShared() throws Exception {
        File photo = new File(AppStorageManager.getAlbumDir(), "IMG_0001.JPG");
        photo.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/camera/samples/photo.jpg").toPath(), photo.toPath());
        // A saved catalogue record with a done download status travels with the photo in the
        // MV_MEDIA extra.
        MVMedia media = MVMedia.create();
        media.setLocalPath(photo.getPath());
        media.setDownloadStatus(MVMedia.STATUS_DONE);
        media.save();
        // The gallery opens the photo player; its edit button opens the editor.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePlayerActivity.class)
                .putExtra("MEDIA_FROM", 1).putExtra("IMAGE_URI", photo.getPath()).putExtra("MV_MEDIA", media)
                .putExtra("TOP_BAR_MODEL", 3).putExtra("RENDER_MODEL", 3).putExtra("WATCH_MODEL", 1);
        ImagePlayerActivity player = open(ImagePlayerActivity.class, intent);
        // Called directly with a null view, so the method must not depend on its argument.
        player.onEditClick(null);
        Intent edit = shadowOf(player).getNextStartedActivity();
        assertEquals(ImageEditorActivity.class.getName(), edit.getComponent().getClassName());
        Screens.destroyFinished();
        final ImageEditorActivity editor = open(ImageEditorActivity.class, edit);

        AdapterView<?> filters = (AdapterView<?>) editor.findViewById(R.id.filter_list_view);
        // Filter position 1 is tapped, so at least two filter rows must exist first.
        waitFor(() -> filters.getChildCount() > 1);
        filters.performItemClick(filters.getChildAt(1), 1, 1);
        // The wait needs a dialog newer than this one that also has a yes button, so a dialog
        // shown during saving without that button does not end it.
        final Dialog before = ShadowDialog.getLatestDialog();
        editor.findViewById(R.id.save_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.yes) != null);

        // Exactly one file is expected, so the export folder has to start empty; listFiles returns
        // null if the folder is missing.
        File[] saved = new File(AppStorageManager.getExportAlbumDir()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d{14}\\.JPG"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the dimensions are read, filling outWidth and
        // outHeight without decoding pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), size);
        // A 2:1 ratio, for example 4096 by 2048, is the shape of a full equirectangular panorama.
        assertEquals(2 * size.outHeight, size.outWidth);
        // ISO-8859-1 maps each byte to exactly one char, so the XMP text inside the binary JPEG
        // can be searched as a string.
        assertTrue(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.ISO_8859_1)
                .contains("GPano:ProjectionType"));
        assertEquals(1, MVMedia.querySavedMedias(null, null, saved[0].getPath()).size());

        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        assertTrue(editor.isFinishing());
    }
}
