package module.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.media.MVMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import module.home.activity.MainActivity;
import module.imagepicker.view.CameraVideoItemView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;
import uikit.component.PrivacyManager;

/**
 * What the media-screen tests share: the stand-ins, the user's earlier consent, waiting for the
 * app's background work, the display and the views on screen.
 */
public final class MediaScreensKit {

    private MediaScreensKit() {
    }

    /** Before the app reads its settings (a @BeforeClass): the stand-ins run. */
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** The user agreed to the privacy items and granted storage before. */
    public static void agreedAndGranted() {
        PrivacyManager.getInstance().agreeAll();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * The camera session as the home screen opens it on the camera's Wi-Fi. Downloads from the
     * camera bind to a Wi-Fi network when the phone lists one; here the phone lists none.
     */
    public static void connectCamera() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivity.getAllNetworks()) {
            if (connectivity.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
                shadowOf(connectivity).removeNetwork(network);
            }
        }
        MVCameraClient client = MVCameraClient.getInstance();
        if (client.getState() != MVCameraClient.STATE_DISCONNECTED) {
            client.disconnectCamera();
            waitFor("the camera let go", () -> client.getState() == MVCameraClient.STATE_DISCONNECTED);
        }
        client.connectCamera();
        waitFor("the camera connected", () -> client.getState() == MVCameraClient.STATE_CONNECTED);
    }

    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        return main;
    }

    /** Runs the main looper (its clock moving on) until the condition holds, at most 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep(50);
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The next screen the app started (from anywhere), after its own delays. */
    public static Intent nextStarted(Class<? extends Activity> screen) {
        waitFor(screen.getSimpleName() + " started", () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                    && !screen.getName().equals(next.getComponent().getClassName())) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return next != null;
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static final List<TextureView> sShown = new ArrayList<>();

    /** The window shows the player's TextureView, as the display does once it is laid out. */
    public static void showSurfaces(View root) {
        for (TextureView view : find(root, TextureView.class)) {
            if (view.getSurfaceTexture() == null && view.getSurfaceTextureListener() != null) {
                SurfaceTexture texture = new SurfaceTexture(0);
                view.setSurfaceTexture(texture);
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 320);
                sShown.add(view);
            }
        }
    }

    private static final List<ActivityController<?>> sOpened = new ArrayList<>();

    /** A screen started with the intent the app built, as the system starts it. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        sOpened.add(controller);
        return controller.get();
    }

    /**
     * The opened screens go and the display lets their surfaces go (an @After): their renderers
     * and players stop, since only one renderer draws at a time; the camera session ends.
     */
    public static void leave() {
        for (ActivityController<?> controller : sOpened) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        sOpened.clear();
        for (TextureView view : sShown) {
            view.getSurfaceTextureListener().onSurfaceTextureDestroyed(view.getSurfaceTexture());
        }
        sShown.clear();
        MVCameraClient client = MVCameraClient.getInstance();
        if (client.getState() != MVCameraClient.STATE_DISCONNECTED) {
            client.disconnectCamera();
            waitFor("the camera let go", () -> client.getState() == MVCameraClient.STATE_DISCONNECTED);
        }
    }

    /** The views of a class in a tree, in drawing order. */
    public static <T> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** A member the screen keeps to itself (the renderer, the player, the shown media). */
    public static Object field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The gallery's cell of a camera file, once shown. */
    public static CameraVideoItemView cameraItem(Activity activity, String name) {
        for (CameraVideoItemView item : find(activity.getWindow().getDecorView(), CameraVideoItemView.class)) {
            MVMedia media = (MVMedia) field(item, CameraVideoItemView.class, "mMvMedia");
            if (item.isShown() && media != null && media.getRemotePath().endsWith(name)) {
                return item;
            }
        }
        return null;
    }

    /** A 2:1 panorama as the camera writes it, shot at 22.5° S, 114.25° E. */
    public static File panorama(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MODEL, "360 Camera");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "22/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "114/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        return file;
    }
}
