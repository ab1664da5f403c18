/*
 * Runs a Func on BackgroundExecutor and hands its result to callbacks. A callback either runs on
 * the background thread that computed the result or is posted to the UI thread through
 * UiThreadExecutor. The overloads differ only in which callbacks receive the value.
 */
package module.model;

import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.common.UiThreadExecutor;

public class BackgroundTaskHelper {

    public static <T> void exec(final Func<T> runnable, final Callback<T> callback) {

        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                final T t = runnable.run();
                // With a Callback, onCall runs on the background thread first and then onUICall is
                // posted to the UI thread with the same value. With a null callback the result is
                // dropped.
                if(callback != null) {
                    callback.onCall(t);
                    UiThreadExecutor.runTask("", new Runnable() {
                        @Override
                        public void run() {
                            callback.onUICall(t);
                        }
                    }, 0);
                }

            }
        });

    }

    public static <T> void exec(final Func<T> runnable, final Callback1<T> callback, final Callback1<T> uiCb) {

        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                final T t = runnable.run();
                // Both callbacks are optional and independent, so either may be null without
                // affecting the other.
                if (callback != null) {
                    callback.onCall(t);
                }

                if(uiCb != null) {
                    UiThreadExecutor.runTask("", new Runnable() {
                        @Override
                        public void run() {
                            uiCb.onCall(t);
                        }
                    }, 0);
                }

            }
        });

    }

    public static <T> void exec(final Func<T> runnable, final Callback1<T> uiCb) {
        exec(runnable, null, uiCb);
    }

    /**
     * Runs the function for its side effects and discards the return value.
     */
    public static <T> void exec(final Func<T> runnable) {

        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                runnable.run();
            }
        });

    }

    public interface Func<T> {

        T run();

    }

    public interface Callback<T> {

        void onCall(T retValue);

        void onUICall(T retValue);
    }
    public interface Callback1<T> {

        void onCall(T retValue);
    }

    /**
     * A Callback that does nothing, so a caller can override only onCall or only onUICall.
     */
    public static class CallbackAdapter<T> implements Callback<T> {

        @Override
        public void onCall(T retValue) {

        }

        @Override
        public void onUICall(T retValue) {

        }
    }

}
