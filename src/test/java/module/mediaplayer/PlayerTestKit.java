package module.mediaplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.support.v4.content.FileProvider;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.Mp4Fixture;
import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.madv.media.MVMedia;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import module.home.activity.VideoPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.media.Codecs;

/** What the editing, export and recording tests share: a camera video, the display, waiting. */
public final class PlayerTestKit {
    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    private PlayerTestKit() {
    }

    /** Starts a screen with the intent the app built, up to resumed, and shows its surfaces. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        Codecs.install();
        // FileProvider keeps the storage roots it first saw; each test has storage folders of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        showSurfaces(controller.get().getWindow().getDecorView());
        return controller.get();
    }

    /** Destroys the screens that finished, as the system does after they are left. */
    public static void destroyFinished() {
        for (ActivityController<?> controller : screens) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Destroys the screens a test started, as the system does once they are left, so that their
     * renderers end (only one renderer runs at a time) before the next test.
     */
    public static void closeAll() {
        for (ActivityController<?> controller : screens) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        screens.clear();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A video as the camera records and the app downloads it: 2 s of 2304x1152 at 30 fps with
     * sound, gyro data and display mode in the madv box, then the stitching LUT appended.
     */
    public static File cameraVideo(File file) throws Exception {
        file.getParentFile().mkdirs();
        byte[] madv = Mp4Fixture.box("madv",
                Mp4Fixture.box("GYRA", new byte[60 * 36]),
                Mp4Fixture.box("DISP", new byte[]{3}));
        Mp4Fixture.write(file, 2304, 1152, 60, true, madv);
        byte[] lut = Files.readAllBytes(new File("stubs/data/camera/FL0/lut.bin").toPath());
        PlatformUtils.writeMadVData(file.getPath(), lut, lut.length);
        return file;
    }

    /** A camera video downloaded into the album, as the catalogue keeps it. */
    public static MVMedia downloadedVideo(String name, int seconds) throws Exception {
        MVMedia media = MVMedia.create();
        media.setLocalPath(cameraVideo(new File(AppStorageManager.getAlbumDir(), name)).getPath());
        media.setMediaType(1);
        media.setVideoDuration(seconds);
        media.setDownloadStatus(MVMedia.STATUS_DONE);
        media.save();
        return media;
    }

    /** The intent the gallery builds to play a local video. */
    public static Intent playerIntent(MVMedia media) {
        return new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("MEDIA_FROM", 1).putExtra("VIDEO_URI", media.getLocalPath())
                .putExtra("MV_MEDIA", media).putExtra("TOP_BAR_MODEL", 3).putExtra("PLAYER_MODEL", 1)
                .putExtra("WATCH_MODEL", 1);
    }

    /** The window shows the player's TextureView, as the display does once it is laid out. */
    public static void showSurfaces(View root) {
        if (root instanceof TextureView) {
            TextureView view = (TextureView) root;
            if (view.getSurfaceTexture() == null && view.getSurfaceTextureListener() != null) {
                SurfaceTexture texture = new SurfaceTexture(0);
                view.setSurfaceTexture(texture);
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                showSurfaces(group.getChildAt(i));
            }
        }
    }

    /** The first view of the type under root, or null. */
    public static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the screen's video player has its renderer and has started to prepare. */
    public static boolean waitForPlayer(Activity screen) throws Exception {
        final VideoPlayerControlView view = find(screen.getWindow().getDecorView(), VideoPlayerControlView.class);
        return waitFor(() -> view.getPlayState() != com.zenrinex.android.media.MediaPlayer.State.IDLE);
    }

    /** Runs the main looper (its clock too) until the condition holds, for at most 20 s. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
