package standin;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v4.content.FileProvider;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Ends every screen a test left open, as the system would when the process goes. The app's
 * singletons (camera client, catalogue, event bus) outlive a test in Robolectric; a screen that
 * is never destroyed stays registered on them and would take the next test's events.
 */
public final class Screens {

    private Screens() {
    }

    public static void closeAll() {
        List<Activity> open = new ArrayList<>();
        for (Stage stage : EnumSet.of(Stage.CREATED, Stage.STARTED, Stage.RESTARTED, Stage.RESUMED, Stage.PAUSED, Stage.STOPPED)) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (!open.contains(activity)) {
                    open.add(activity);
                }
            }
        }
        for (Activity activity : open) {
            Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity);
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            if (stage == Stage.RESUMED) {
                instrumentation.callActivityOnPause(activity);
            }
            if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED || stage == Stage.RESTARTED) {
                instrumentation.callActivityOnStop(activity);
            }
            instrumentation.callActivityOnDestroy(activity);
        }
        ShadowLooper.idleMainLooper();
        // FileProvider keeps the storage roots it first saw; each test has storage folders of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }
}
