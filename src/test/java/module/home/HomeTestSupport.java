package module.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.connection.WiFiConnectManager;

import foundation.helper.SystemInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import module.home.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import uikit.component.AdHelper;
import uikit.component.PrivacyManager;

/**
 * What the home-screen tests share: waiting for the app's background work, the user's answers
 * (privacy, permissions) and the phone's Wi-Fi.
 */
public final class HomeTestSupport {

    private HomeTestSupport() {
    }

    /** Runs the main looper (its clock moving on) until the condition holds, at most 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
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

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user has agreed to the privacy items and granted storage and location before. */
    public static void agreedAndGranted() {
        PrivacyManager.getInstance().agreeAll();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static ActivityController<MainActivity> startMain() {
        agreedAndGranted();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(200);
        return main;
    }

    /** The phone joins the Wi-Fi network of this name (WiFiConnectManager keeps its first manager). */
    public static void joinWifi(String ssid) throws Exception {
        Field field = WiFiConnectManager.class.getDeclaredField("mWifiManager");
        field.setAccessible(true);
        WifiManager manager = (WifiManager) field.get(WiFiConnectManager.getInstance());
        manager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(manager).setConnectionInfo(info);
    }

    public static String cameraSsid() {
        return app().getString(R.string.camera_SSID_prefix) + "A1B2";
    }

    /** Leaves the camera disconnected for the next test. */
    public static void disconnectCamera() {
        if (MVCameraClient.getInstance().getState() != MVCameraClient.STATE_DISCONNECTED) {
            MVCameraClient.getInstance().disconnectCamera();
            waitFor("camera disconnected", () -> MVCameraClient.getInstance().getState() == MVCameraClient.STATE_DISCONNECTED);
        }
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The showing dialog that shows this text, once it shows. */
    public static Dialog dialogShowing(String text) {
        Dialog[] found = new Dialog[1];
        waitFor("a dialog showing " + text, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The next activity the app started, after its own delays. */
    public static Intent nextStarted(Activity activity) {
        waitFor("an activity started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Every text the view tree shows, one line each. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collectTexts(root, sb);
        return sb.toString();
    }

    private static void collectTexts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), sb);
            }
        }
    }

    /**
     * The splash ad fetched from the backend on an earlier run, as a new process's AdHelper reads
     * it back from SystemInfo.
     */
    public static void fetchAdAsOnAnEarlierRun() throws Exception {
        AdHelper.obtain().refreshAd();
        waitFor("ad image", () -> SystemInfo.getLastAdEntity() != null && adImage().length() > 0);
        Field field = AdHelper.class.getDeclaredField("mLastAdEntity");
        field.setAccessible(true);
        field.set(AdHelper.obtain(), SystemInfo.getLastAdEntity());
    }

    public static File adImage() {
        return new File(AppStorageManager.getFilesAdDir(), SystemInfo.getLastAdEntity().generateDestFileName());
    }

    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (type.isInstance(root)) {
            result.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                result.addAll(findAll(group.getChildAt(i), type));
            }
        }
        return result;
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
