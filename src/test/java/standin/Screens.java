package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.support.v4.content.FileProvider;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.zenrinex.madv.connection.MVCameraClient;

import foundation.downloader.fresh.DLEngine;
import foundation.downloader.fresh.DLProxy;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the screen tests share: starting screens as the system does, waiting for the app's
 * background work, finding what a screen shows, and ending all a test started (closeAll, which
 * the test application runs after every test).
 */
public final class Screens {

    /** The live preview's RTP port, fixed by the camera's protocol. */
    private static final int RTP_PORT = 42338;

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    private static boolean sRtpPortHeld;

    private Screens() {
    }

    /** Starts a screen with the intent the app built, up to resumed, and shows its surfaces. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        showSurfaces(controller.get().getWindow().getDecorView());
        idle();
        return controller.get();
    }

    public static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The next screen the app started of that class (any when null), those before it passed over. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor((type == null ? "a screen" : type.getSimpleName()) + " started", () -> {
            Intent next;
            while ((next = app.peekNextStartedActivity()) != null && type != null && (next.getComponent() == null
                    || !type.getName().equals(next.getComponent().getClassName()))) {
                app.getNextStartedActivity();
            }
            return next != null;
        });
        return app.getNextStartedActivity();
    }

    /** The next screen the app started of that class (any when null), started in turn. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openNext(Class<T> type) {
        Intent next = nextStarted(type);
        try {
            Class<? extends Activity> started = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return (T) open(started, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user leaves a screen (to the system's settings) and comes back to it. */
    public static void leaveAndReturn(Activity screen) {
        for (ActivityController<?> controller : OPENED) {
            if (controller.get() == screen) {
                controller.pause().stop().restart().start().resume();
            }
        }
        idle();
    }

    /** Destroys the screens that finished, as the system does after they are left. */
    public static void destroyFinished() {
        for (ActivityController<?> controller : OPENED) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The window shows its TextureViews, as the display does once it is laid out. */
    public static void showSurfaces(View root) {
        for (TextureView view : findAll(root, TextureView.class)) {
            if (view.getSurfaceTexture() == null && view.getSurfaceTextureListener() != null) {
                SurfaceTexture texture = new SurfaceTexture(0);
                view.setSurfaceTexture(texture);
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 320);
            }
        }
    }

    public static void click(Activity screen, int id) {
        assertTrue(screen.findViewById(id).performClick());
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, its clock moving on with real time, for that long. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep(20);
        }
    }

    public static void waitFor(Callable<Boolean> condition) {
        waitFor("the condition", condition);
    }

    /** Runs the main looper, its clock moving on with real time, until the condition holds; at most 60 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                assertTrue("waited for " + what, System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
                sleep(25);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The views of a class in a tree, in drawing order. */
    public static <T> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The first view of the class in the tree, or null. */
    public static <T> T find(View root, Class<T> type) {
        List<T> found = findAll(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every text the shown views of the tree show, one line each. */
    public static String texts(View root) {
        if (root.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            sb.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The showing dialog that shows that text, or null. */
    public static Dialog dialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** A member the app keeps to itself (the renderer, the player, the shown media). */
    public static Object field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends what a test started, as the system does when the process goes: its screens and their
     * windows (so that nothing of them stays registered on the app's singletons and takes the next
     * test's events; their surfaces go, so players and renderers stop), the camera session, the
     * downloads (the downloader forgets them too) and the live preview; the camera stand-in's
     * folders are as they were at the start (what a test shot or deleted goes); FileProvider
     * forgets the storage roots it saw (each test has storage folders of its own).
     */
    public static void closeAll() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        List<Activity> open = new ArrayList<>();
        for (Stage stage : EnumSet.of(Stage.CREATED, Stage.STARTED, Stage.RESTARTED, Stage.RESUMED, Stage.PAUSED, Stage.STOPPED)) {
            open.addAll(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage));
        }
        for (Activity activity : open) {
            // the user backed out of it: the app drops its listeners when a screen is finishing
            activity.finish();
            Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity);
            if (stage == Stage.RESUMED) {
                instrumentation.callActivityOnPause(activity);
            }
            if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED || stage == Stage.RESTARTED) {
                instrumentation.callActivityOnStop(activity);
            }
            instrumentation.callActivityOnDestroy(activity);
        }
        OPENED.clear();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        for (View root : new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews())) {
            WindowManagerGlobal.getInstance().removeView(root, true);
        }
        idle();
        MVCameraClient client = MVCameraClient.getInstance();
        if (client.getState() != MVCameraClient.STATE_DISCONNECTED) {
            client.disconnectCamera();
            waitFor("the camera let go", () -> client.getState() == MVCameraClient.STATE_DISCONNECTED);
        }
        DLProxy.stopAll();
        DLEngine.getInstance().getTaskList().clear();
        if (!sRtpPortHeld) {
            // A socket left open stays so for the rest of the run: reported by the test that left it.
            sRtpPortHeld = true;
            waitFor("the live preview let go of its port", () -> {
                try (DatagramSocket rtp = new DatagramSocket(RTP_PORT)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            sRtpPortHeld = false;
        }
        try {
            StandIns.resetCamera();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }
}
