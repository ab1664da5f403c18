/*
 * Contract for the logging front end, covering configuration setters, write and upload paths, and
 * level methods. Each level method takes an explicit tag, and its doubled-letter form uses the
 * logger's own tag. level() picks a filter mode and a threshold, and the IntDef annotations check
 * those arguments against the constants only at lint time.
 */
package foundation.log;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface ILogger {
    int VERBOSE = 0;
    int DEBUG = 1;
    int INFO = 2;
    int WARN = 3;
    int ERROR = 4;


    int ONLY = 2;
    int ABOVE = 3;
    int FULL = 1;
    int BELOW = 4;

    void creator(Creator c);
    void tag(String tag);
    void debug(boolean debug);
    void writer(Writer writer);
    void uploader(Uploader uploader);
    void write(String log);
    void write(LogBean log);
    void write(List<LogBean> list);
    void upload(String log);
    void upload(LogBean log);
    void upload(List<LogBean> list);
    void upload(Throwable exception);

    void e(String tag, String message, Object... args);
    void ee(String message, Object... args);
    void d(String tag, String message, Object... args);
    void dd(String message, Object... args);
    void v(String tag, String message, Object... args);
    void vv(String message, Object... args);
    void w(String tag, String message, Object... args);
    void ww(String message, Object... args);
    void i(String tag, String message, Object... args);
    void ii(String message, Object... args);

    /**
     * The level is varargs so callers can leave out the threshold entirely.
     */
    void level(@Mode int mode, @Level Integer... level);
    @IntDef({ONLY,FULL,ABOVE, BELOW})
    @Retention(RetentionPolicy.SOURCE)
    @interface Mode { };
    @IntDef({VERBOSE,
            DEBUG,
            INFO,
            WARN,
            ERROR})
    @Retention(RetentionPolicy.SOURCE)
    @interface Level { };
}
