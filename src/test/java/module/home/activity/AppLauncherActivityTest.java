/*
 * Robolectric tests of AppLauncherActivity's start-up path: the privacy dialogs answered through
 * the backend, the storage permission request and its refusal, and then routing to MainActivity or
 * AdActivity. Permission answers are delivered by calling onRequestPermissionsResult directly,
 * after checking that storage was the permission requested. The activity each launch starts is
 * read with nextStarted. Routing depends on the version and last launch time stored in SystemInfo,
 * which the routing test changes between launches.
 */
package module.home.activity;

import static module.home.HomeTestSupport.adImage;
import static module.home.HomeTestSupport.agreedAndGranted;
import static module.home.HomeTestSupport.app;
import static module.home.HomeTestSupport.fetchAdAsOnAnEarlierRun;
import static module.home.HomeTestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.nextStarted;
import static standin.Screens.texts;
import static standin.Screens.waitFor;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.zenrinex.madv.R;

import foundation.helper.SystemInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;
import uikit.component.PrivacyManager;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherActivityTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Milliseconds in a day, used to place the last launch 6 or 8 days back.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** Ticks the box of the privacy dialog on top and agrees; returns once the server answered. */
    private static void agreeTo(int linkTitle) {
        Dialog dialog = latestDialog();
        // Checks that the dialog on top is the expected item before agreeing, so the order of the
        // two dialogs is tested as well.
        assertEquals(app().getString(linkTitle), ((TextView) dialog.findViewById(R.id.tv_link_title)).getText().toString());
        dialog.findViewById(R.id.iv_check).performClick();
        dialog.findViewById(R.id.tv_ok).performClick();
        waitFor("privacy answer", () -> !dialog.isShowing());
    }

    private static void answerStorage(AppLauncherActivity launcher, int result) {
        assertEquals(STORAGE, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        // Clears activities started earlier so that nextStarted afterwards sees only what this
        // answer starts.
        shadowOf(launcher).clearNextStartedActivities();
        launcher.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{result});
    }

    /** First run: both privacy items agreed through the backend, storage granted, then the main screen. */
    @Test
    public void firstLaunchAgreesPrivacyAndOpensMain() {
        PrivacyManager.getInstance().disagreeAll();
        // Earlier agreeprivacy requests are counted first, so the two new ones are found by index
        // right after them.
        List<Map<String, String>> before = StandIns.backend.received("agreeprivacy");
        AppLauncherActivity launcher = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();

        agreeTo(R.string.user_agreement);
        agreeTo(R.string.privacy_policy);
        List<Map<String, String>> sent = StandIns.backend.received("agreeprivacy");
        // The user agreement is sent as type 2 and the privacy policy as type 1, in that order.
        assertEquals("2", sent.get(before.size()).get("type"));
        assertEquals("1", sent.get(before.size() + 1).get("type"));
        assertTrue(PrivacyManager.getInstance().isAllOK());

        shadowOf(app()).grantPermissions(STORAGE);
        answerStorage(launcher, PackageManager.PERMISSION_GRANTED);
        assertEquals(MainActivity.class.getName(), nextStarted(null).getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    /** Refused storage: the dialog leads to the app's settings, and coming back asks again. */
    @Test
    public void refusedStorageLeadsToAppSettings() {
        PrivacyManager.getInstance().agreeAll();
        // With storage denied, the denied answer brings up the dialog carrying the storage
        // message.
        shadowOf(app()).denyPermissions(STORAGE);
        ActivityController<AppLauncherActivity> controller = Robolectric.buildActivity(AppLauncherActivity.class).setup();
        AppLauncherActivity launcher = controller.get();
        answerStorage(launcher, PackageManager.PERMISSION_DENIED);

        Dialog dialog = latestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app().getString(R.string.madv_helper_storage_message)));
        dialog.findViewById(R.id.tv_ok).performClick();
        // OK in the dialog opens this package's details page in Settings.
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zenrinex.madv", settings.getDataString());

        shadowOf(app()).grantPermissions(STORAGE);
        // Leaving and coming back through restart makes the launcher ask again, and with storage
        // now granted the main screen opens.
        controller.pause().stop().restart().start().resume();
        assertEquals(MainActivity.class.getName(), nextStarted(null).getComponent().getClassName());
    }

    private static String launch() {
        // Each launch builds a new launcher with privacy and permissions in place and returns the
        // class name of the activity it started.
        agreedAndGranted();
        AppLauncherActivity launcher = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
        return nextStarted(null).getComponent().getClassName();
    }

    /**
     * First run, upgrade and more than 7 days since the last launch go to the main screen; a
     * launch within 7 days shows the cached ad, or the main screen when there is none.
     */
    @Test
    public void routesByVersionAndLastLaunch() throws Exception {
        String main = MainActivity.class.getName();
        fetchAdAsOnAnEarlierRun();

        // The first two launches go to the main screen, and the third, within 7 days with the ad
        // cached, shows AdActivity.
        assertEquals("first run", main, launch());
        assertEquals("no launch time yet", main, launch());
        assertEquals("within 7 days, ad cached", AdActivity.class.getName(), launch());

        // An older stored version counts as an upgrade, and the launch goes to the main screen
        // instead of the ad.
        SystemInfo.setPreAppVersionName(app(), "1.0.0");
        assertEquals("upgrade", main, launch());

        SystemInfo.setLatestLauncherShowTime(app(), new Date(System.currentTimeMillis() - 8 * DAY));
        assertEquals("8 days later", main, launch());

        SystemInfo.setLatestLauncherShowTime(app(), new Date(System.currentTimeMillis() - 6 * DAY));
        // With the last launch 6 days back but the cached ad image deleted, the launcher falls
        // back to the main screen.
        assertTrue(adImage().delete());
        assertEquals("within 7 days, no ad", main, launch());
    }
}
