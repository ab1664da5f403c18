/*
 * Drives MainActivity through its start-up side effects and through its tab and Back-key handling.
 * The first test collects the service intents recorded by the application shadow and waits for the
 * white-list rows and the update dialogs. It then follows the update flow until UpdateService
 * starts with the download URL. The second test switches between the gallery and settings tabs,
 * checks which fragment is shown, and checks the double-Back exit. Each test ends by driving the
 * controller through pause, stop and destroy.
 */
package module.home.activity;

import static module.home.HomeTestSupport.app;
import static module.home.HomeTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.dialog;
import static standin.Screens.idle;
import static standin.Screens.texts;
import static standin.Screens.waitFor;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;

import com.zenrinex.madv.R;
import com.zenrinex.madv.model.SDCardWhiteListCache;

import foundation.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import module.home.fragment.FragmentGallery;
import module.home.fragment.FragmentSetting;
import module.home.udisk.OTGService;
import module.home.update.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Drains the started-service queue into seen and returns the class names of everything seen so
     * far. getNextStartedService removes each intent it returns, so callers must pass the same
     * list every time, or services drained earlier would be lost.
     */
    private static List<String> startedServices(List<Intent> seen) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            seen.add(intent);
        }
        List<String> names = new ArrayList<>();
        for (Intent i : seen) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /** At start: the SD-card white list is cached, the OTG service runs, the app update is offered and fetched. */
    @Test
    public void startSyncsWhiteListOffersUpdateAndStartsOtgService() {
        ActivityController<MainActivity> controller = startMain();
        List<Intent> services = new ArrayList<>();
        assertTrue(startedServices(services).contains(OTGService.class.getName()));
        waitFor("white list cached", () -> new Select().from(SDCardWhiteListCache.class).execute().size() == 3);
        // Looks up one row by its product name to check that fields from the server, such as
        // sdMid, are stored.
        SDCardWhiteListCache card = new Select().from(SDCardWhiteListCache.class).where("sdPnm = ?", "EC2QT").executeSingle();
        assertEquals(27, card.sdMid);

        waitFor("the update dialog", () -> dialog(app().getString(R.string.soft_update_title)) != null);
        Dialog update = dialog(app().getString(R.string.soft_update_title));
        assertTrue(texts(update.getWindow().getDecorView()).contains("A new editor for panorama videos."));
        update.findViewById(R.id.tv_ok).performClick();
        // Not on Wi-Fi: the app asks before downloading over the mobile network.
        waitFor("the mobile data dialog", () -> dialog(app().getString(R.string.current_net_is_not_wifi)) != null);
        dialog(app().getString(R.string.current_net_is_not_wifi)).findViewById(R.id.tv_ok).performClick();
        // Reuses the services list, so the OTG intent drained earlier stays in it alongside the
        // new intents.
        waitFor("update service", () -> startedServices(services).contains(UpdateService.class.getName()));
        for (Intent intent : services) {
            if (intent.getComponent().getClassName().equals(UpdateService.class.getName())) {
                // A default of -1 makes a missing download_type extra fail the check instead of
                // passing as 0.
                assertTrue(intent.getStringExtra("download_url").endsWith("/files/app-2.1.0.210301.apk"));
                assertEquals(0, intent.getIntExtra("download_type", -1));
            }
        }
        controller.pause().stop().destroy();
    }

    /** The tabs show their fragments; Back once warns, twice within 2 s leaves. */
    @Test
    public void tabsSwitchAndDoubleBackExits() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        main.findViewById(R.id.tv_setting).performClick();
        idle(100);
        Fragment gallery = null;
        Fragment setting = null;
        // Finds both fragments by type because the manager's list has no fixed order; if either
        // one is missing, the next assert throws a NullPointerException.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof FragmentGallery) {
                gallery = f;
            } else if (f instanceof FragmentSetting) {
                setting = f;
            }
        }
        assertTrue(setting.isVisible() && gallery.isHidden());
        assertTrue(main.findViewById(R.id.tv_setting).isSelected());

        main.findViewById(R.id.tv_gallery).performClick();
        idle(100);
        assertTrue(gallery.isVisible() && setting.isHidden());

        // The first Back only shows a toast and leaves the activity running.
        main.onBackPressed();
        idle(100);
        assertFalse(main.isFinishing());
        assertEquals(app().getString(R.string.back_press_again), ShadowToast.getTextOfLatestToast());
        // The second Back comes without any idle, well inside the 2 s window, so the activity
        // finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
    }
}
