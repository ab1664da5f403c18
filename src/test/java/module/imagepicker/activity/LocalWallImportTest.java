/*
 * Imports a panorama photo and a camera video from the phone's DCIM folder into the album through
 * the gallery's import button. importAll makes one round trip: it opens the import dialog, picks
 * the photo or video choice, and checks that the activity started for a result is the expected
 * wall. It then opens the wall, waits for its single item, selects and imports it, and hands the
 * wall's result back to the main screen. album lists the catalogue's local paths, and the test
 * polls until each file's path appears.
 */
package module.imagepicker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import module.home.HomeTestSupport;
import module.home.MediaScreensKit;
import module.home.activity.MainActivity;
import module.mediaplayer.PlayerTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import standin.Screens;

/**
 * Import from the phone: the gallery's import button, the photo or video wall, the chosen files
 * back to the gallery, which adds them to the album.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalWallImportTest {

    /** The wall opened from the gallery's import dialog, everything on it chosen and imported. */
    private static void importAll(MainActivity main, int choice, Class<? extends Activity> wall) {
        main.findViewById(R.id.iv_import).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        // Taking the request keeps its intent, which receiveResult later needs so the main screen
        // can match the result to its request.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(wall.getName(), request.intent.getComponent().getClassName());
        Activity picker = Screens.open(wall, request.intent);
        GridView grid = (GridView) picker.findViewById(R.id.photo_wall_grid);
        // Exactly one item: each wall lists only its own kind of file from the two in DCIM.
        Screens.waitFor("the phone's panoramas listed", () -> grid.getAdapter().getCount() == 1);
        picker.findViewById(R.id.user_top_view_right).performClick();
        Screens.idle(100);
        picker.findViewById(R.id.tv_import).performClick();
        // A finishing wall shows that import closed it after setting its result.
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities; this call feeds the wall's result
        // code and data to the main screen's onActivityResult.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static List<String> album() {
        List<String> paths = new ArrayList<>();
        for (MVMedia media : MVMediaManager.sharedInstance().getLocalMedias(false)) {
            paths.add(media.getLocalPath());
        }
        return paths;
    }

    @Test
    public void aPhotoAndAVideoChosenOnThePhoneJoinTheGallery() throws Exception {
        File dcim = AppStorageManager.getSysDCIMDir();
        // Both files are in DCIM before the main screen starts, so the walls can find them.
        File photo = MediaScreensKit.panorama(new File(dcim, "PANO_01.jpg"));
        File video = PlayerTestKit.cameraVideo(new File(dcim, "VID_01.mp4"));
        HomeTestSupport.agreedAndGranted();
        MainActivity main = HomeTestSupport.startMain().get();

        importAll(main, R.id.choice_photo, LocalPhotoWallActivity.class);
        Screens.waitFor("the photo in the album", () -> album().contains(photo.getPath()));
        importAll(main, R.id.choice_video, LocalVideoWallActivity.class);
        Screens.waitFor("the video in the album", () -> album().contains(video.getPath()));
    }
}
