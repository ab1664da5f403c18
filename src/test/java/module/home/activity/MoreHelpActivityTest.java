/*
 * Exercises MoreHelpActivity, with consent given and permissions granted before each test. Each
 * test opens a fresh activity with open, clicks its rows and switches, and confirms prompts
 * through latestDialog. It checks the outcome in SystemInfo, the database, the cache directory,
 * started activities, toasts and requests recorded by StandIns.backend. noNetwork clears
 * connectivity for every context it is given, so the application and the activity both see no
 * network.
 */
package module.home.activity;

import static module.home.HomeTestSupport.agreedAndGranted;
import static module.home.HomeTestSupport.app;
import static module.home.HomeTestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.idle;
import static standin.Screens.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.model.ExportVideoCache;

import foundation.activeandroid.query.Select;
import foundation.helper.SystemInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Screens;
import standin.StandIns;
import standin.system.ShadowRemovableStorage;
import uikit.component.PrivacyManager;
import uikit.component.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class MoreHelpActivityTest {

    @Before
    public void setUp() {
        agreedAndGranted();
    }

    private static Activity open() {
        // Runs the activity through create, start and resume with setup and returns it ready for
        // clicks.
        return Robolectric.buildActivity(MoreHelpActivity.class).setup().get();
    }

    /**
     * Reads the text of a TextView by id; a view of another type makes the cast throw a
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The phone loses its networks (as the app and the screen see them). */
    private static void noNetwork(Context... contexts) {
        for (Context context : contexts) {
            // Clears the ConnectivityManager of each context, so the code finds no network
            // whichever context it asks.
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        }
    }

    /** The status bar is translucent on every screen: a phone's bar (its inset) keeps the title bar below it. */
    @Test
    public void titleBarBelowStatusBar() {
        Activity moreHelp = open();
        View decor = moreHelp.getWindow().getDecorView();
        // Applies a 60 px top system inset to the whole window, as a phone's status bar would.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 60, 0, 0)).build());
        idle();
        int[] at = new int[2];
        ((View) moreHelp.findViewById(R.id.user_top_view_back).getParent()).getLocationInWindow(at);
        // The title bar's parent starts at y = 60, just below the inset, not at 0 under the bar.
        assertEquals(60, at[1]);
    }

    /** Cache size shown and cleared (with the export cache rows); codec, GL auto-fix and SD-card switches stored. */
    @Test
    public void cacheAndSwitches() throws Exception {
        // A 2048-byte file in the cache directory is shown as 2.00K.
        Files.write(new File(app().getCacheDir(), "thumb.png").toPath(), new byte[2048]);
        ExportVideoCache cached = new ExportVideoCache();
        cached.videoSrcPath = "/sdcard/VID_1.MP4";
        cached.save();
        // The removable storage is present only while the activity opens, which is enough for the
        // secondary-storage row to appear; eject runs even if opening fails, so later tests start
        // without the storage.
        ShadowRemovableStorage.insert(new File(app().getFilesDir().getParentFile(), "sdcard1"));
        Activity moreHelp;
        try {
            moreHelp = open();
        } finally {
            ShadowRemovableStorage.eject();
        }
        waitFor("cache size", () -> text(moreHelp, R.id.cache_size).equals("2.00K"));

        moreHelp.findViewById(R.id.clean).performClick();
        latestDialog().findViewById(R.id.tv_ok).performClick();
        // After the clean, the size reads 0.00M, which uses a different unit from the 2.00K shown
        // before.
        waitFor("cleared", () -> text(moreHelp, R.id.cache_size).equals("0.00M"));
        assertEquals(0, app().getCacheDir().list().length);
        assertEquals(0, new Select().from(ExportVideoCache.class).execute().size());

        View codec = moreHelp.findViewById(R.id.follow_codec_api_switcher);
        codec.performClick();
        assertTrue(codec.isSelected() && SystemInfo.getFollowCodecApiSwitcherStatus());
        // Switching the codec option off asks for confirmation, while switching it on does not.
        codec.performClick();
        latestDialog().findViewById(R.id.tv_ok).performClick();
        assertFalse(codec.isSelected() || SystemInfo.getFollowCodecApiSwitcherStatus());

        // Switching GL auto-fix on also marks it as notified and hides its notice.
        moreHelp.findViewById(R.id.gl_issue_autofix_switcher).performClick();
        assertTrue(SystemInfo.getGLAutoFixStarted() && SystemInfo.getGLAutoFixNotified());
        assertEquals(View.GONE, moreHelp.findViewById(R.id.view_gl_issue_autofix_notify).getVisibility());

        assertEquals(View.VISIBLE, moreHelp.findViewById(R.id.secondary_storage).getVisibility());
        moreHelp.findViewById(R.id.use_sdcard_switcher).performClick();
        assertTrue(SystemInfo.getUseSDCardSwitcherStatus());
    }

    /** Agreement and privacy open their H5 pages; revoking is sent (type 3) and the agreement is asked again. */
    @Test
    public void pagesAndRevokedConsent() throws Exception {
        Activity moreHelp = open();
        moreHelp.findViewById(R.id.tv_user_protocol).performClick();
        Intent page = shadowOf(moreHelp).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The agreement page is the backend API URL with cmd=html, type 3 and the language code;
        // the privacy page differs by having type 4.
        assertEquals(StandIns.backend.apiUrl() + "?cmd=html&type=3&lang=EN-US", page.getStringExtra(WebViewActivity.WEBURL));
        moreHelp.findViewById(R.id.tv_privacy_item).performClick();
        assertTrue(shadowOf(moreHelp).getNextStartedActivity().getStringExtra(WebViewActivity.WEBURL).contains("type=4"));

        // Counts the requests recorded before the revoke, so the revoke's request is the one at
        // index revokes.
        int revokes = StandIns.backend.received("agreeprivacy").size();
        moreHelp.findViewById(R.id.tv_revoke_all).performClick();
        latestDialog().findViewById(R.id.tv_ok).performClick();
        waitFor("revoked", () -> !PrivacyManager.getInstance().isAllOK());
        assertEquals("3", StandIns.backend.received("agreeprivacy").get(revokes).get("type"));
        assertEquals(View.GONE, moreHelp.findViewById(R.id.tv_revoke_all).getVisibility());
        // Once consent is revoked, its button is hidden and the agreement dialog is shown again.
        assertTrue(latestDialog().isShowing());
    }

    /** The app version row asks for the app's own update and offers the newer one. */
    @Test
    public void appVersionRowOffersTheNewerApp() {
        Activity moreHelp = open();
        moreHelp.findViewById(R.id.appversion).performClick();
        // Waits for a dialog containing the newer app's release text, which the backend serves.
        waitFor("the update offered", () -> Screens.dialog("Faster downloads from the camera.") != null);
    }

    /** Without a network neither the revoke nor the firmware check goes out; a current camera is told so. */
    @Test
    public void offlineAndAlreadyLatest() throws Exception {
        // Sets a camera version that the firmware check treats as current, so the latest-version
        // toast appears.
        SystemInfo.setCameraVersionName(app(), "1.3.106.114.5.18235");
        Activity moreHelp = open();
        moreHelp.findViewById(R.id.hardversion).performClick();
        waitFor("already latest", () -> "当前为最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // With no network from here on, the firmware check shows a network-error toast, and a
        // confirmed revoke keeps consent and sends no request.
        noNetwork(app(), moreHelp);
        moreHelp.findViewById(R.id.hardversion).performClick();
        idle(100);
        assertEquals(app().getString(R.string.madv_network_error), ShadowToast.getTextOfLatestToast());
        int sent = StandIns.backend.received("agreeprivacy").size();
        moreHelp.findViewById(R.id.tv_revoke_all).performClick();
        latestDialog().findViewById(R.id.tv_ok).performClick();
        idle(500);
        assertTrue(PrivacyManager.getInstance().isAllOK());
        assertEquals(sent, StandIns.backend.received("agreeprivacy").size());
    }
}
