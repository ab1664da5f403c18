/*
 * Logger subclass that overrides each level method. The tagged forms run a willLog check and then
 * do nothing, so no output reaches Log. The tagless forms pass the inherited TAG into those
 * overrides. The write and upload paths are inherited from Logger without change, so they still
 * need a Writer, Uploader and Creator set.
 */
package foundation.log.bugly;

import foundation.log.ILogger;
import foundation.log.Logger;

public class BuglyLogger extends Logger{
    @Override
    public void e(String tag, String message, Object... args) {
        if (willLog(ILogger.DEBUG)) {

        }
    }

    @Override
    public void ee(String message, Object... args) {
        e(TAG, message, args);
    }

    @Override
    public void d(String tag, String message, Object... args) {
        if (willLog(ILogger.DEBUG)) {

        }
    }

    @Override
    public void dd(String message, Object... args) {
        d(TAG, message, args);
    }

    @Override
    public void v(String tag, String message, Object... args) {
        if (willLog(ILogger.VERBOSE)) {

        }
    }

    @Override
    public void vv(String message, Object... args) {
        v(TAG, message, args);
    }

    @Override
    public void w(String tag, String message, Object... args) {
        if (willLog(ILogger.WARN)) {

        }
    }

    @Override
    public void ww(String message, Object... args) {
        w(TAG, message, args);
    }

    @Override
    public void i(String tag, String message, Object... args) {
        if (willLog(ILogger.INFO)) {

        }
    }

    @Override
    public void ii(String message, Object... args) {
        i(TAG, message, args);
    }
}
