/*
 * Exercises the gallery fragment's two pages inside MainActivity. The camera test joins the
 * camera's Wi-Fi and waits for both media and their thumbnails. In selection mode it downloads the
 * photo to the phone and deletes the video on the camera, rewriting the video afterwards. The
 * local test seeds a camera-format clip, checks the backend's samples and banners, delivers the
 * clip as the picker's result, sends it to batch export and deletes it. shown keeps only views
 * whose own visibility is VISIBLE, and the item counts below rely on it.
 */
package module.home.fragment;

import static module.home.HomeTestSupport.agreedAndGranted;
import static module.home.HomeTestSupport.app;
import static module.home.HomeTestSupport.cameraSsid;
import static module.home.HomeTestSupport.joinWifi;
import static module.home.HomeTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.dialog;
import static standin.Screens.find;
import static standin.Screens.findAll;
import static standin.Screens.idle;
import static standin.Screens.nextStarted;
import static standin.Screens.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import module.home.activity.ClusterExportVideoActivity;
import module.home.activity.MainActivity;
import module.imagepicker.activity.LocalVideoWallActivity;
import module.imagepicker.model.MediaFile;
import module.imagepicker.utils.CameraSelectedDataCenter;
import module.imagepicker.view.CameraVideoItemView;
import module.imagepicker.view.CameraVideoView;
import module.imagepicker.view.LocalVideoItemView;
import module.imagepicker.view.LocalVideoView;
import module.imagepicker.view.SampleMediaItemView;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;
import uikit.component.BannerView;

@RunWith(RobolectricTestRunner.class)
public class FragmentGalleryTest {
    private ActivityController<MainActivity> mController;

    /**
     * Only each view's own visibility is checked. Unlike isShown, ancestors are ignored, so an
     * item inside a hidden parent still counts.
     */
    private static List<View> shown(List<? extends View> views) {
        List<View> result = new ArrayList<>();
        for (View view : views) {
            if (view.getVisibility() == View.VISIBLE) {
                result.add(view);
            }
        }
        return result;
    }

    /**
     * Camera page: the stand-in's media with their thumbnails; in selection mode one is downloaded
     * to the phone (it joins the local page) and another deleted on the camera.
     */
    @Test
    public void cameraPageDownloadsAndDeletes() throws Exception {
        File card = new File(StandIns.camera.root(), "SD0/DCIM/100MEDIA");
        // The video's bytes are read up front so the finally block can write the file back after
        // the test deletes it on the camera.
        byte[] video = Files.readAllBytes(new File(card, "VID_0002.MP4").toPath());
        joinWifi(cameraSsid());
        mController = startMain();
        MainActivity main = mController.get();
        main.findViewById(R.id.iv_camera).performClick();
        nextStarted(null);
        CameraVideoView cameraPage = find(main.getWindow().getDecorView(), CameraVideoView.class);
        waitFor("camera media", () -> cameraPage.getAllMediaList().size() == 2);
        // Every shown item must carry a tag naming a non-empty file. A null tag or a zero-length
        // file keeps the wait going.
        waitFor("thumbnails shown", () -> {
            for (View item : shown(findAll(cameraPage, CameraVideoItemView.class))) {
                if (item.getTag() == null || new File((String) item.getTag()).length() == 0) {
                    return false;
                }
            }
            return true;
        });

        findAll(main.findViewById(R.id.magic_indicator), ColorTransitionPagerTitleView.class).get(1).performClick();
        main.findViewById(R.id.iv_select).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.select_footer).getVisibility());
        List<View> items = shown(findAll(cameraPage, CameraVideoItemView.class));
        assertEquals(2, items.size());
        // Items whose video indicator is not visible are tapped, and the first selected media is
        // then required to be IMG_0001.JPG.
        for (View item : items) {
            if (item.findViewById(R.id.iv_video_indicator).getVisibility() != View.VISIBLE) {
                item.findViewById(R.id.photo_wall_item_photo).performClick();
            }
        }
        MVMedia photo = CameraSelectedDataCenter.sharedInstance().getSelectedMVMedias().get(0);
        assertTrue(photo.getRemotePath().endsWith("IMG_0001.JPG"));
        main.findViewById(R.id.download).performClick();
        LocalVideoView localPage = find(main.getWindow().getDecorView(), LocalVideoView.class);
        // The wait needs both the download status value 4 and the photo appearing in the local
        // page's list.
        waitFor("photo downloaded", () -> photo.getDownloadStatus() == 4 && localPage.getAllMediaList().contains(photo));
        // Only the file lengths are compared, not the contents.
        assertEquals(new File(card, "IMG_0001.JPG").length(), new File(photo.getLocalPath()).length());

        main.findViewById(R.id.iv_select).performClick();
        // The second selection pass taps only items that do show the video indicator, the reverse
        // of the first loop.
        for (View item : items) {
            if (item.findViewById(R.id.iv_video_indicator).getVisibility() == View.VISIBLE) {
                item.findViewById(R.id.photo_wall_item_photo).performClick();
            }
        }
        main.findViewById(R.id.delete).performClick();
        waitFor("the delete dialog", () -> dialog(app().getString(R.string.delete_confirm_title)) != null);
        dialog(app().getString(R.string.delete_confirm_title)).findViewById(R.id.tv_ok).performClick();
        // The rewrite in finally restores the video on the camera's card even if the wait times
        // out, so later runs still find it.
        try {
            waitFor("video deleted on the camera", () -> !new File(card, "VID_0002.MP4").exists() && cameraPage.getAllMediaList().size() == 1);
        } finally {
            Files.write(new File(card, "VID_0002.MP4").toPath(), video);
        }
    }

    /**
     * Local page: the backend's banners and samples; a video imported through the import entry
     * joins it, then goes to batch export and is deleted on the phone.
     */
    @Test
    public void localPageImportsExportsAndDeletes() throws Exception {
        File clip = new File(app().getExternalFilesDir(null), "VID_20240102_101500.MP4");
        // The clip is placed in the app's external files directory under a phone-style name,
        // copied from the camera's video.
        Files.copy(new File(StandIns.camera.root(), "SD0/DCIM/100MEDIA/VID_0002.MP4").toPath(), clip.toPath());
        // As the camera records it, unstitched: a madv box holding a lutz box after the movie.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 20, 'm', 'a', 'd', 'v', 0, 0, 0, 12, 'l', 'u', 't', 'z', 0, 0, 0, 0},
                StandardOpenOption.APPEND);
        agreedAndGranted();
        // Only create() runs at first, so the local page can be read from the first fragment's
        // private mLocalVideoView before the activity is started.
        mController = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = mController.get();
        Field page = FragmentGallery.class.getDeclaredField("mLocalVideoView");
        page.setAccessible(true);
        LocalVideoView localPage = (LocalVideoView) page.get(main.getFragmentManager().getFragments().get(0));
        // The backend's samples come before the first frame puts the page on screen.
        waitFor("samples", () -> localPage.getMediaCount() == 2);
        // The rest of the lifecycle runs only after the samples arrive, and the idle lets the page
        // lay out before its visibility is checked.
        mController.start().resume().visible();
        idle(100);
        assertEquals(View.VISIBLE, localPage.findViewById(R.id.camera_video).getVisibility());
        assertEquals(2, shown(findAll(localPage, SampleMediaItemView.class)).size());
        BannerView banner = find(localPage, BannerView.class);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(2, find(banner, ViewPager.class).getAdapter().getCount());

        main.findViewById(R.id.iv_import).performClick();
        waitFor("the import dialog", () -> dialog(app().getString(R.string.local_video_select)) != null);
        dialog(app().getString(R.string.local_video_select)).findViewById(R.id.choice_video).performClick();
        // The picker screen is never run; its result is delivered straight to MainActivity by
        // receiveResult, as a one-entry MediaFile list under the extra data.
        Intent picker = nextStarted(null);
        assertEquals(LocalVideoWallActivity.class.getName(), picker.getComponent().getClassName());
        MediaFile chosen = new MediaFile();
        chosen.mediaPath = clip.getPath();
        chosen.mediaDate = new Date(clip.lastModified());
        ArrayList<MediaFile> result = new ArrayList<>();
        result.add(chosen);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", result));
        waitFor("imported", () -> localPage.getAllMediaList().size() == 1);

        main.findViewById(R.id.iv_select).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.local_video_footer).getVisibility());
        shown(findAll(localPage, LocalVideoItemView.class)).get(0).findViewById(R.id.photo_wall_item_photo).performClick();
        main.findViewById(R.id.img_cluster_export).performClick();
        Intent export = nextStarted(null);
        assertEquals(ClusterExportVideoActivity.class.getName(), export.getComponent().getClassName());
        List<?> exported = (List<?>) export.getSerializableExtra("MEDIA_LIST");
        // The first entry under MEDIA_LIST must have the clip's own path as its local path, so the
        // import refers to that file in place.
        assertEquals(clip.getPath(), ((MVMedia) exported.get(0)).getLocalPath());

        main.findViewById(R.id.local_delete).performClick();
        waitFor("the delete dialog", () -> dialog(app().getString(R.string.delete_confirm_title)) != null);
        dialog(app().getString(R.string.delete_confirm_title)).findViewById(R.id.tv_ok).performClick();
        // Deleting on the phone must remove the clip file itself and empty the page's media list.
        waitFor("deleted on the phone", () -> !clip.exists() && localPage.getAllMediaList().isEmpty());
    }
}
