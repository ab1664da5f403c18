/*
 * A Robolectric test shows that, with an ad cached by fetchAdAsOnAnEarlierRun, each of three ways
 * out of AdActivity ends on MainActivity: skip, the countdown, and Back from the ad's detail page.
 * Each case builds a fresh AdActivity through showAd and reads the activity it started with
 * nextStarted.
 */
package module.home.activity;

import static module.home.HomeTestSupport.app;
import static module.home.HomeTestSupport.fetchAdAsOnAnEarlierRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.idle;
import static standin.Screens.nextStarted;

import android.content.Intent;

import com.zenrinex.madv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import uikit.component.AdDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    private static AdActivity showAd() {
        return Robolectric.buildActivity(AdActivity.class, new Intent(app(), AdActivity.class)).setup().get();
    }

    /** The cached ad: skip, the 5 s timer and Back from the ad's page all lead to the main screen. */
    @Test
    public void adSkipsTimesOutOrOpensItsPage() throws Exception {
        fetchAdAsOnAnEarlierRun();

        AdActivity skipped = showAd();
        skipped.findViewById(R.id.tv_skip).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(null).getComponent().getClassName());
        assertTrue(skipped.isFinishing());

        AdActivity waited = showAd();
        // At 4.5 s nothing has started yet. One more second passes the 5 s mark, and MainActivity
        // starts.
        idle(4500);
        assertEquals(null, shadowOf(waited).peekNextStartedActivity());
        idle(1000);
        assertEquals(MainActivity.class.getName(), nextStarted(null).getComponent().getClassName());

        AdActivity tapped = showAd();
        tapped.findViewById(R.id.sdv).performClick();
        Intent detail = nextStarted(null);
        assertEquals(AdDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail page receives the backend's html URL with type=2, and the ad's title, as
        // extras.
        assertTrue(detail.getStringExtra("weburl").startsWith(StandIns.backend.apiUrl() + "?cmd=html&type=2"));
        assertEquals("360 Camera user manual", detail.getStringExtra("webtitle"));
        // Six seconds after the tap the timer still has not started MainActivity, which shows that
        // opening the page stopped it.
        idle(6000);
        assertEquals("the timer was cancelled", null, shadowOf(tapped).peekNextStartedActivity());

        AdDetailActivity page = Robolectric.buildActivity(AdDetailActivity.class, detail).setup().get();
        // Back from the detail page goes on to MainActivity instead of returning to the ad.
        page.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextStarted(null).getComponent().getClassName());
    }
}
