/*
 * Checks under Robolectric that WebViewActivity and AdDetailActivity load their pages, and that a
 * missing network is handled. Each test opens the page from a plain host activity and takes the
 * intent that host started from its shadow. It then builds the page activity with that intent and
 * fetches the web view's last loaded URL over HTTP to check the page's text. The offline test
 * removes the shadow connectivity manager's networks before the activity is created, then puts the
 * saved network back before tapping retry.
 */
package uikit.component;

import static module.home.HomeTestSupport.app;
import static module.home.HomeTestSupport.fetchAdAsOnAnEarlierRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.zenrinex.madv.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import module.home.activity.MainActivity;
import module.utils.MultiLanguageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /** The page the web view was given, as the H5 host serves it. */
    private static String loaded(Activity activity) throws Exception {
        // Robolectric's web view draws nothing, so the page text comes from fetching the recorded
        // URL again over a real connection; when nothing was loaded the URL is null and new URL
        // throws, failing the test.
        String url = shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection throws from getInputStream on an error status, so a missing page fails
        // the test instead of giving empty text.
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Activity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the web view has loaded
        // its URL, or declined to, before the activity is returned.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** The FAQ and the manual (as the settings rows open them) load from the H5 host in the app's language. */
    @Test
    public void pagesInTheAppLanguage() throws Exception {
        // A bare activity stands in for the screen that opens the page; nothing really starts, and
        // its shadow keeps the started intent, which the next line reads.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Util.startActivityToWebPage(host, "FAQ", MultiLanguageUtil.getServerFaqUrl(host));
        assertTrue(loaded(open(shadowOf(host).getNextStartedActivity())).contains("Frequently asked questions"));

        // The language is switched before the manual's URL is built, and the URL's query is
        // checked before the page is fetched.
        MultiLanguageUtil.setLanguageSetting(host, MultiLanguageUtil.cnType);
        Util.startActivityToWebPage(host, "Manual", MultiLanguageUtil.getServerUserManualUrl(host));
        Intent manual = shadowOf(host).getNextStartedActivity();
        assertTrue(manual.getStringExtra(WebViewActivity.WEBURL).endsWith("type=2&lang=ZH-CN"));
        assertTrue(loaded(open(manual)).contains("<title>用户手册</title>"));
    }

    /** The ad's page opens in the ad screen; leaving it goes to the main screen. */
    @Test
    public void adPageLeadsHome() throws Exception {
        fetchAdAsOnAnEarlierRun();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AdHelper.obtain().toAdDetail(host);
        // The ad screen is built from the intent toAdDetail started, the same way the web pages
        // are opened above.
        Activity ad = Robolectric.buildActivity(AdDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertTrue(loaded(ad).contains("<html"));
        // Leaving the ad screen must start MainActivity and finish itself; both are read from its
        // shadow.
        ad.findViewById(R.id.user_top_view_back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ad.isFinishing());
    }

    /** Offline the page is not loaded and the bad-network view shows; retry loads it once online. */
    @Test
    public void offlineThenRetry() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Util.startActivityToWebPage(host, "FAQ", MultiLanguageUtil.getServerFaqUrl(host));
        Intent faq = shadowOf(host).getNextStartedActivity();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network and its info are saved before clearAllNetworks so they can be added
        // back later; the page is opened only after clearing, so its first check sees no network.
        Network network = cm.getActiveNetwork();
        NetworkInfo info = cm.getActiveNetworkInfo();
        shadowOf(cm).clearAllNetworks();
        Activity page = open(faq);
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fl_bad_net).getVisibility());
        // A null last URL shows that loadUrl was never called while offline, not merely that the
        // error view covers the page.
        assertNull(shadowOf(web).getLastLoadedUrl());

        // Adding the saved network back makes the connectivity manager report it again before
        // retry is tapped.
        shadowOf(cm).addNetwork(network, info);
        page.findViewById(R.id.tv_retry).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.fl_bad_net).getVisibility());
        assertTrue(loaded(page).contains("Frequently asked questions"));
    }
}
