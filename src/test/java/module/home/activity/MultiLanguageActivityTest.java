/*
 * Checks that choosing Russian in the language list restarts the app and switches its texts,
 * camera setting names and FAQ URL. The test opens MoreHelpActivity and follows its intent into
 * MultiLanguageActivity. It clicks the Russian row and the confirm button, then opens a new
 * MoreHelpActivity to read the result. After each test, the JVM default Locale and LocaleList are
 * restored so the Russian choice does not leak into later tests.
 */
package module.home.activity;

import static module.home.HomeTestSupport.agreedAndGranted;
import static module.home.HomeTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.LocaleList;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.model.MVCameraDevice;

import java.util.Locale;

import module.utils.MultiLanguageUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiLanguageActivityTest {
    /**
     * Captured when the test instance is built, before the test changes the locale.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
        LocaleList.setDefault(new LocaleList(before));
    }

    /** Russian chosen in more/help: the app restarts from its launcher with Russian texts, camera setting names and pages. */
    @Test
    public void chosenLanguageRestartsTheApp() {
        agreedAndGranted();
        Activity moreHelp = Robolectric.buildActivity(MoreHelpActivity.class).setup().get();
        moreHelp.findViewById(R.id.rl_multi_language).performClick();
        Intent choose = shadowOf(moreHelp).getNextStartedActivity();
        Activity languages = Robolectric.buildActivity(MultiLanguageActivity.class, choose).setup().get();
        ListView list = languages.findViewById(R.id.language_list);
        // Finds the Russian item's position by its languageType instead of a fixed index, so a
        // reordered list does not break the test.
        int russian = MultiLanguageUtil.languageItemList.indexOf(MultiLanguageUtil.languageItemList.stream()
                .filter(item -> MultiLanguageUtil.ruType.equals(item.languageType)).findFirst().get());
        // performItemClick needs a row view, so a fresh one is taken from the adapter, since the
        // list may not have laid out its rows.
        list.performItemClick(list.getAdapter().getView(russian, null, list), russian, russian);
        languages.findViewById(R.id.user_top_view_right).performClick();

        assertTrue(languages.isFinishing());
        Intent restart = shadowOf(languages).getNextStartedActivity();
        assertEquals(AppLauncherActivity.class.getName(), restart.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK starts the launcher in a new task and drops the
        // activities already running.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        Activity again = Robolectric.buildActivity(MoreHelpActivity.class).setup().get();
        assertEquals("Ещё", ((TextView) again.findViewById(R.id.user_top_view_title)).getText().toString());
        assertEquals(app().getString(R.string.ru_language), ((TextView) again.findViewById(R.id.language_text)).getText().toString());
        assertEquals("Видео", MVCameraDevice.getCameraSettings().get(0).name);
        assertTrue(MultiLanguageUtil.getServerFaqUrl(again).endsWith("lang=RU-"));
    }
}
