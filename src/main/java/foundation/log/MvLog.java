package foundation.log;

/**
 * Static entry to the configured logger; until config() runs, calls are dropped.
 */
public final class MvLog {
    private static ILogger sLogger;

    private MvLog() {
    }

    public static void config(Config config) {
        sLogger = config.logger();
    }

    public static void upload(String log) {
        if (sLogger != null) {
            sLogger.upload(log);
        }
    }

    public static void upload(Throwable exception) {
        if (sLogger != null) {
            sLogger.upload(exception);
        }
    }
}
