/*
 * Wraps android.util.Log behind one static switch that starts off, so every method logs nothing
 * and returns 0 until setEnabled(true). While enabled, each method passes its arguments on and
 * returns android.util.Log's result.
 */
package foundation.activeandroid.util;

/**
 * Logging facade that forwards to android.util.Log while enabled.
 */
public final class Log {
    private static final String TAG = "ActiveAndroid";

    /**
     * One switch for the whole process, shared by every caller.
     */
    private static boolean sEnabled = false;

    private Log() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static int v(String tag, String msg) {
        // String.valueOf passes the text "null" on instead of a null message.
        return sEnabled ? android.util.Log.v(tag, String.valueOf(msg)) : 0;
    }

    public static int d(String tag, String msg) {
        return sEnabled ? android.util.Log.d(tag, String.valueOf(msg)) : 0;
    }

    public static int i(String tag, String msg) {
        return sEnabled ? android.util.Log.i(tag, String.valueOf(msg)) : 0;
    }

    public static int w(String tag, String msg) {
        return sEnabled ? android.util.Log.w(tag, String.valueOf(msg)) : 0;
    }

    /**
     * Uses the fixed ActiveAndroid tag.
     */
    public static int e(String msg) {
        return e(TAG, msg);
    }

    public static int e(String tag, String msg) {
        return sEnabled ? android.util.Log.e(tag, String.valueOf(msg)) : 0;
    }

    public static int e(String tag, Throwable tr) {
        return sEnabled ? android.util.Log.e(tag, String.valueOf(tr), tr) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return sEnabled ? android.util.Log.e(tag, String.valueOf(msg), tr) : 0;
    }
}
