package standin;

import bootstrap.appContainer.ElephantApp;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

import standin.media.Codecs;

/**
 * The app as the tests run it (robolectric.properties): ElephantApp itself, with what each test
 * gets from the host around it. Robolectric keeps the app's singletons and the stand-ins across
 * tests, so after every test all that it started ends here, in one place.
 */
public class TestApp extends ElephantApp implements TestLifecycleApplication {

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
