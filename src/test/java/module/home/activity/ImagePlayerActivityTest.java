/*
 * Drives ImagePlayerActivity along the paths that open it: a gallery photo chosen in MainActivity,
 * a camera photo on the pager's second page, a sample from the backend, and a photo opened
 * directly by intent. The first test walks one player through render mode, VR mode, dragging, the
 * phone gyro, screenshot, information panel, share, the neighbouring photo and delete, so its
 * steps share one activity whose bars show and hide over time. Renderer state is read from private
 * fields through Screens.field. Loading, saving and downloading finish asynchronously, so each
 * step waits by polling the view tree or the file system.
 */
package module.home.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.glrenderer.PanoCameraController;
import com.zenrinex.glrenderer.Vec3f;
import com.zenrinex.madv.R;
import com.zenrinex.madv.gles.MadvTextureRenderer;
import com.zenrinex.madv.media.MVMedia;

import java.io.File;
import java.nio.file.Files;

import module.home.HomeTestSupport;
import module.home.MediaScreensKit;
import module.home.view.ImagePlayerPortBottomView;
import module.imagepicker.view.LocalVideoItemView;
import module.imagepicker.view.SampleMediaItemView;
import module.mediaplayer.ImagePlayerControlView;
import module.mediaplayer.PanoramaControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Screens;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ImagePlayerActivityTest {

    /** A tap on the picture: closes the information panel, else shows or hides the bars. */
    private static void tap(View surface) {
        // Down and up fall at the same point 10 ms apart with no move between them, so the gesture
        // reads as a tap rather than a drag.
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void aGalleryPhotoIsShownTurnedCapturedSharedBrowsedAndDeleted() throws Exception {
        // Two panoramas sit in the album so that the player has a neighbour to move to later.
        File a = MediaScreensKit.panorama(new File(AppStorageManager.getAlbumDir(), "a.jpg"));
        MediaScreensKit.panorama(new File(AppStorageManager.getAlbumDir(), "b.jpg"));
        HomeTestSupport.agreedAndGranted();
        ActivityController<MainActivity> main = HomeTestSupport.startMain();
        // Waits until two album items are actually shown, not merely created.
        Screens.waitFor("the album imported", () -> Screens.findAll(main.get().getWindow().getDecorView(),
                LocalVideoItemView.class).stream().filter(View::isShown).count() == 2);
        Screens.findAll(main.get().getWindow().getDecorView(), LocalVideoItemView.class).get(0)
                .findViewById(R.id.photo_wall_item_photo).performClick();
        Intent intent = Screens.nextStarted(ImagePlayerActivity.class);
        ImagePlayerActivity player = Screens.open(ImagePlayerActivity.class, intent);
        Screens.showSurfaces(player.getWindow().getDecorView());
        View loading = player.findViewById(R.id.progress_bar);
        // Loading has finished once the progress bar is gone.
        Screens.waitFor("the photo shown", () -> loading.getVisibility() == View.GONE);
        ImagePlayerControlView view = (ImagePlayerControlView) player.findViewById(R.id.image_player);
        MadvTextureRenderer renderer = (MadvTextureRenderer) Screens.field(view, PanoramaControlView.class, "mRenderer");

        // Render mode, VR (split) mode, dragging and the phone's gyro.
        player.findViewById(R.id.image_player_pan_ball2).performClick();
        // The only check on the render-mode button is that panoramaMode is no longer 3.
        assertNotEquals(3, Screens.field(renderer, MadvTextureRenderer.class, "panoramaMode"));
        player.findViewById(R.id.iv_vr_mode).performClick();
        assertEquals(true, Screens.field(renderer, MadvTextureRenderer.class, "isGlassMode"));
        View surface = player.findViewById(R.id.texture_view);
        Object camera = Screens.field(renderer, MadvTextureRenderer.class, "panoCameraController");
        float before = ((PanoCameraController) camera).getEulerAnglesFromViewMatrix().y;
        long t = SystemClock.uptimeMillis();
        // A 200-pixel drag to the right over 100 ms must change the camera's y Euler angle by more
        // than 0.01.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 100, 0));
        assertNotEquals(before, ((PanoCameraController) camera).getEulerAnglesFromViewMatrix().y, 0.01);
        player.findViewById(R.id.iv_switcher_gyro_phone).performClick();
        SensorManager sensors = (SensorManager) player.getSystemService(Context.SENSOR_SERVICE);
        // Whatever state the toggle leaves, the view must be registered as a sensor listener
        // exactly when the phone gyro is enabled.
        assertEquals(!view.isPhoneGyroEnabled(), !shadowOf(sensors).hasListener(view));

        // Screenshot into the screenshot album.
        player.findViewById(R.id.iv_make_screen_shot).performClick();
        File shots = new File(AppStorageManager.getScreenShotAlbumDir());
        // Exactly one file must exist in the screenshot album, and it must already hold bytes.
        Screens.waitFor("the screenshot saved", () -> shots.list() != null && shots.list().length == 1
                && new File(shots, shots.list()[0]).length() > 0);

        // The information panel with the place the photo was taken.
        // The bars hide after a while on screen: a tap on the picture brings them back.
        if (!((ImagePlayerPortBottomView) player.findViewById(R.id.bottom_bar_port)).isBottomBarShow()) {
            tap(surface);
        }
        player.findViewById(R.id.more_button2).performClick();
        // Half a second lets the more menu appear before its information entry is clicked.
        Screens.idle(500);
        player.findViewById(R.id.tv_content_info).performClick();
        System.gc();
        // The place is matched as formatted text anywhere among the texts under the bottom bar.
        Screens.waitFor("the place shown", () -> Screens.texts(player.findViewById(R.id.bottom_bar_port)).contains("22.50000° S, 114.25000° E"));

        // Share through the system.
        player.findViewById(R.id.share_button2).performClick();
        // Share hands the photo to the system chooser.
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        // The neighbour in the album, after the first second on screen.
        Screens.idle(1100);
        // With the information panel open, the first tap closes it and the second shows or hides
        // the bars, following the rule in tap.
        tap(surface);
        Screens.idle(500);
        tap(surface);
        Screens.idle(500);
        // The opened photo may sit at either end of the album order, so whichever arrow is visible
        // is used.
        View next = player.findViewById(R.id.iv_player_next).getVisibility() == View.VISIBLE
                ? player.findViewById(R.id.iv_player_next) : player.findViewById(R.id.iv_player_pre);
        next.performClick();
        Intent neighbour = Screens.nextStarted(ImagePlayerActivity.class);
        // The neighbour's IMAGE_URI must differ from that of the first photo.
        assertNotEquals(intent.getStringExtra("IMAGE_URI"), neighbour.getStringExtra("IMAGE_URI"));

        // Delete after confirming.
        player.findViewById(R.id.tv_delete).performClick();
        // After confirmation the player finishes, and the file of the first intent's photo no
        // longer exists.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(player.isFinishing());
        assertFalse(new File(intent.getStringExtra("IMAGE_URI")).exists());
    }

    @Test
    public void aCameraPhotoIsDownloadedIntoTheAlbumFromThePlayer() throws Exception {
        HomeTestSupport.agreedAndGranted();
        ActivityController<MainActivity> main = HomeTestSupport.startMain();
        // Once the camera is connected, pager page 1 lists the camera's files.
        MediaScreensKit.connectCamera();
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(1);
        Screens.waitFor("the camera's files listed", () -> MediaScreensKit.cameraItem(main.get(), "IMG_0001.JPG") != null);
        MediaScreensKit.cameraItem(main.get(), "IMG_0001.JPG").findViewById(R.id.photo_wall_item_photo).performClick();
        ImagePlayerActivity player = Screens.open(ImagePlayerActivity.class, Screens.nextStarted(ImagePlayerActivity.class));

        // The download layout disappearing marks the end of the download; the album copy must then
        // match the camera's bytes exactly.
        player.findViewById(R.id.download_button_layout2).performClick();
        File copy = new File(AppStorageManager.getAlbumDir(), "IMG_0001.JPG");
        Screens.waitFor("the download finished", () -> player.findViewById(R.id.download_layout).getVisibility() == View.GONE);
        assertArrayEquals(Files.readAllBytes(new File(StandIns.camera.root(), "SD0/DCIM/100MEDIA/IMG_0001.JPG").toPath()),
                Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aSampleFromTheBackendIsDownloadedThenShownUnderItsTitle() throws Exception {
        HomeTestSupport.agreedAndGranted();
        ActivityController<MainActivity> main = HomeTestSupport.startMain();
        Screens.waitFor("the samples listed", () -> sample(main.get(), "Lake at dawn") != null);
        sample(main.get(), "Lake at dawn").findViewById(R.id.photo_wall_item_photo).performClick();
        // The sample is not downloaded yet, so the tap asks whether to download it and tv_ok
        // agrees.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // The item is looked up again on each poll, and its private mMvMedia is checked for a
        // completed download.
        Screens.waitFor("the sample downloaded", () -> MVMedia.isDownloaded(
                (MVMedia) Screens.field(sample(main.get(), "Lake at dawn"), SampleMediaItemView.class, "mMvMedia")));
        // Tapping a sample that is already downloaded opens the player with it.
        sample(main.get(), "Lake at dawn").findViewById(R.id.photo_wall_item_photo).performClick();
        ImagePlayerActivity player = Screens.open(ImagePlayerActivity.class, Screens.nextStarted(ImagePlayerActivity.class));
        assertEquals("Lake at dawn", ((TextView) player.findViewById(R.id.title_text2)).getText().toString());
        // The file given to the player has the same length as the sample served by the backend.
        assertEquals(new File("stubs/data/backend/files/sample-lake.jpg").length(),
                new File(player.getIntent().getStringExtra("IMAGE_URI")).length());
    }

    /** A quick horizontal swipe flings the photo sideways: it keeps turning, but does not tilt. */
    @Test
    public void aHorizontalFlingTurnsThePhotoWithoutTiltingIt() throws Exception {
        File photo = MediaScreensKit.panorama(new File(AppStorageManager.getAlbumDir(), "a.jpg"));
        ImagePlayerActivity player = Screens.open(ImagePlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImagePlayerActivity.class).putExtra("IMAGE_URI", photo.getPath()));
        View loading = player.findViewById(R.id.progress_bar);
        Screens.waitFor("the photo shown", () -> loading.getVisibility() == View.GONE);
        ImagePlayerControlView view = (ImagePlayerControlView) player.findViewById(R.id.image_player);
        if (view.isPhoneGyroEnabled()) {
            // The phone's gyro off: dragging turns the photo both ways.
            player.findViewById(R.id.iv_switcher_gyro_phone).performClick();
        }
        // Whatever state the photo opened in, the gyro must be off before the drag.
        assertFalse(view.isPhoneGyroEnabled());
        MadvTextureRenderer renderer = (MadvTextureRenderer) Screens.field(view, PanoramaControlView.class, "mRenderer");
        PanoCameraController camera = (PanoCameraController) Screens.field(renderer, MadvTextureRenderer.class, "panoCameraController");

        View surface = player.findViewById(R.id.texture_view);
        long t = SystemClock.uptimeMillis();
        // Two 100-pixel moves 10 ms apart give a fast horizontal velocity, so the release starts a
        // fling.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300, 100, 0));
        // The angles are compared at release and 500 ms later. The y angle must still change, and
        // the x angle must stay within 0.01.
        Vec3f released = camera.getEulerAnglesFromViewMatrix();
        Screens.idle(500);
        Vec3f after = camera.getEulerAnglesFromViewMatrix();
        assertNotEquals("keeps turning", released.y, after.y, 0.01);
        assertEquals("no tilt", released.x, after.x, 0.01);
    }

    /**
     * Returns the first shown sample item whose media title equals title, or null. Items that are
     * hidden or have no media are skipped.
     */
    private static SampleMediaItemView sample(Activity activity, String title) {
        for (SampleMediaItemView item : Screens.findAll(activity.getWindow().getDecorView(), SampleMediaItemView.class)) {
            MVMedia media = (MVMedia) Screens.field(item, SampleMediaItemView.class, "mMvMedia");
            if (item.isShown() && media != null && title.equals(media.getTitle())) {
                return item;
            }
        }
        return null;
    }
}
