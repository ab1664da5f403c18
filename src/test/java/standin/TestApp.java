package standin;

import bootstrap.appContainer.ElephantApp;

import java.io.IOException;
import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

import standin.media.Codecs;

/**
 * The app as the tests run it (robolectric.properties): ElephantApp itself, with the stand-ins
 * running on this machine and what each test gets from the host around it. Robolectric keeps the
 * app's singletons and the stand-ins across tests, so after every test all that it started ends
 * here, in one place.
 */
public class TestApp extends ElephantApp implements TestLifecycleApplication {

    /** The stand-ins run before the app reads its settings (once, as constants). */
    @Override
    public void onCreate() {
        try {
            StandIns.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
        // Robolectric forgets registered codecs after each test.
        Codecs.install();
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        Screens.closeAll();
    }
}
