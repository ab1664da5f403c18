/*
 * Process-wide uncaught-exception handler, held as a single instance. init installs it as the
 * default handler and saves the handler it replaces. uncaughtException logs the throwable, tries
 * the upload, then passes the same thread and throwable on to that saved handler.
 */
package module.utils;

import android.content.Context;
import android.util.Log;

import foundation.log.MvLog;

/**
 * Records an uncaught exception in the log and hands it to the log uploader, then lets the
 * previous handler end the process as usual.
 */
public class CrashHandlerUtil implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandlerUtil sInstance = new CrashHandlerUtil();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandlerUtil() {
    }

    public static CrashHandlerUtil getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // This guard matters on a second init: without it, this instance would save itself as the
        // previous handler and then call itself in a loop.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
        // A RuntimeException from the upload is only logged, so the saved handler still runs.
        try {
            MvLog.upload(ex);
        } catch (RuntimeException e) {
            Log.e(TAG, "upload failed", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
