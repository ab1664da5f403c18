package module.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.WiFiConnectManager;

import foundation.helper.SystemInfo;

import java.io.File;
import java.lang.reflect.Field;

import module.home.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Screens;
import uikit.component.AdHelper;
import uikit.component.PrivacyManager;

/**
 * What the home-screen tests share: the user's answers (privacy, permissions), the main
 * screen, the phone's Wi-Fi and the backend's ad.
 */
public final class HomeTestSupport {

    private HomeTestSupport() {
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
        Screens.idle(300);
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

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The splash ad fetched from the backend on an earlier run, as a new process's AdHelper reads
     * it back from SystemInfo.
     */
    public static void fetchAdAsOnAnEarlierRun() throws Exception {
        AdHelper.obtain().refreshAd();
        Screens.waitFor("ad image", () -> SystemInfo.getLastAdEntity() != null && adImage().length() > 0);
        Field field = AdHelper.class.getDeclaredField("mLastAdEntity");
        field.setAccessible(true);
        field.set(AdHelper.obtain(), SystemInfo.getLastAdEntity());
    }

    public static File adImage() {
        return new File(AppStorageManager.getFilesAdDir(), SystemInfo.getLastAdEntity().generateDestFileName());
    }
}
