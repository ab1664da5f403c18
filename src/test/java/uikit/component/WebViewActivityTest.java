package uikit.component;

import static module.home.HomeTestSupport.app;
import static module.home.HomeTestSupport.fetchAdAsOnAnEarlierRun;
import static module.home.HomeTestSupport.idle;
import static module.home.HomeTestSupport.startMain;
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
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenrinex.madv.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import module.home.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.start();
    }

    /** The page the web view was given, as the H5 host serves it. */
    private static String loaded(Activity activity) throws Exception {
        String url = shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** Settings' manual and FAQ rows open their H5 pages in the app's language. */
    @Test
    public void manualAndFaqFromSettings() throws Exception {
        MainActivity main = startMain().get();
        main.findViewById(R.id.tv_setting).performClick();
        idle(200);
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.ll_setting_item_container);
        rows.getChildAt(1).performClick();
        Intent manual = shadowOf(main).getNextStartedActivity();
        assertEquals(app().getString(R.string.madv_user_helper), manual.getStringExtra(WebViewActivity.WEBTITLE));
        assertTrue(loaded(open(manual)).contains("<html lang=\"en\">"));
        assertTrue(manual.getStringExtra(WebViewActivity.WEBURL).endsWith("type=2&lang=EN-US"));

        rows.getChildAt(2).performClick();
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertTrue(loaded(open(faq)).contains("Frequently asked questions"));
    }

    /** The ad's page opens in the ad screen; leaving it goes to the main screen. */
    @Test
    public void adPageLeadsHome() throws Exception {
        fetchAdAsOnAnEarlierRun();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AdHelper.obtain().toAdDetail(host);
        Activity ad = Robolectric.buildActivity(AdDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertTrue(loaded(ad).contains("<html"));
        ad.findViewById(R.id.user_top_view_back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ad.isFinishing());
    }

    /** Offline the page is not loaded and the bad-network view shows; retry loads it once online. */
    @Test
    public void offlineThenRetry() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Util.startActivityToWebPage(host, "FAQ", module.utils.MultiLanguageUtil.getServerFaqUrl(host));
        Intent faq = shadowOf(host).getNextStartedActivity();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkInfo info = cm.getActiveNetworkInfo();
        shadowOf(cm).clearAllNetworks();
        Activity page = open(faq);
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fl_bad_net).getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());

        shadowOf(cm).addNetwork(network, info);
        page.findViewById(R.id.tv_retry).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.fl_bad_net).getVisibility());
        assertTrue(loaded(page).contains("Frequently asked questions"));
    }
}
