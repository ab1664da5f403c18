/*
 * Implements ILogger by gating each level method through willLog before handing the message to
 * Log. The tagless forms reuse the TAG field. debug() and level() set the shared state that
 * willLog reads, while write and upload need their collaborators set beforehand.
 */
package foundation.log;

import foundation.activeandroid.util.Log;

import java.util.List;

import uikit.component.Util;

/*
 * Filters log output by mode and level (nothing is logged when debug is off):
 *   FULL:  every level is logged.
 *   ONLY:  only the set level is logged.
 *   ABOVE: only levels above the set level are logged.
 *   BELOW: only levels below the set level are logged.
 *
 * Writing and uploading are handed to the configured Writer and Uploader.
 */
 public class Logger implements ILogger{
    private Uploader mUploader;

    private Creator mCreator;
    private Writer mWriter;

    /**
     * Starts true, so a Logger used without Config logs at every level.
     */
    private boolean mIsDebug = true;
    /**
     * Protected so subclasses' tagless forms can read it; tag() replaces it.
     */
    protected String TAG = "MVLOG";

    /**
     * The default FULL mode with a VERBOSE threshold lets every level through until level()
     * changes them.
     */
    private int mCurMode = ILogger.FULL;
    private int mCurLevel = ILogger.VERBOSE;
    @Override
    public void tag(String tag) {
        TAG = tag;
    }

    @Override
    public void debug(boolean debug) {
        mIsDebug = debug;
    }
    @Override
    public void writer(Writer writer) {
        mWriter = writer;
    }
    @Override
    public void uploader(Uploader uploader) {
        mUploader = uploader;
    }

    @Override
    public void creator(Creator c) {
        mCreator = c;
    }
    @Override
    public void write(String log) {
        // Builds the bean through the Creator, then passes it to the Writer, so both must be set
        // or this throws NullPointerException.
        write(create(log));
    }

    @Override
    public void write(LogBean log) {
        mWriter.write(log);
    }

    @Override
    public void write(List<LogBean> list) {
        mWriter.write(list);
    }

    @Override
    public void upload(String log) {
        // Each upload form delegates directly and needs the Uploader to be set first.
        mUploader.upload(log);
    }

    @Override
    public void upload(LogBean log) {
        mUploader.upload(log);
    }

    @Override
    public void upload(List<LogBean> list) {
        mUploader.upload(list);
    }

    @Override
    public void upload(Throwable exception) {
        mUploader.upload(exception);
    }

    private LogBean create(String message) {
        return mCreator.create(message);
    }
    private LogBean create(Throwable exception) {
        return mCreator.create(exception);
    }
    /**
     * Error Log
     * @param tag log用的tag
     * @param message 传进来的格式化message
     * @param args 参数 等等
     */
    @Override
    public void e(String tag, String message, Object ...args) {
        // The check comes first, so a refused level never formats the message.
        if (willLog(ILogger.ERROR)) {
            Log.e(tag, Util.makeString(message, args));
        }
    }

    @Override
    public void ee(String message, Object... args) {
        e(TAG, message, args);
    }

    @Override
    public void d(String tag, String message, Object... args) {
        if (willLog(ILogger.DEBUG)) {
            Log.d(tag, Util.makeString(message, args));
        }
    }

    @Override
    public void dd(String message, Object... args) {

        d(TAG, message, args);
    }

    @Override
    public void v(String tag, String message, Object... args) {
        if (willLog(ILogger.VERBOSE)) {
            Log.v(tag, Util.makeString(message, args));
        }

    }

    @Override
    public void vv(String message, Object... args) {
        v(TAG, message, args);

    }

    @Override
    public void w(String tag, String message, Object... args) {
        if (willLog(ILogger.WARN)) {
            Log.w(tag, Util.makeString(message, args));
        }

    }

    @Override
    public void ww(String message, Object... args) {
        w(TAG, message, args);

    }

    @Override
    public void i(String tag, String message, Object... args) {
        if (willLog(ILogger.INFO)) {
            Log.i(tag, Util.makeString(message, args));
        }

    }

    @Override
    public void ii(String message, Object... args) {
        i(TAG, message, args);
    }

    /**
     * Returns false for every level when debug is off; otherwise the mode decides. For example,
     * with mode ABOVE and level WARN (3), ERROR (4) passes while WARN and lower are refused.
     */
    public boolean willLog(@Level int level) {
        boolean result = true;
        if (!mIsDebug) {
            result = false;
        }else {
            switch (mCurMode) {
                case FULL:
                    break;
                case ONLY:
                    if (mCurLevel != level) {
                        result = false;
                    }
                    break;
                case ABOVE:
                    // ABOVE is strict: a level equal to the threshold is refused.
                    if (level <= mCurLevel) {
                        result = false;
                    }
                    break;
                case BELOW:
                    // BELOW is strict too; with threshold WARN only VERBOSE, DEBUG and INFO pass.
                    if (level >= mCurLevel) {
                        result = false;
                    }
                    break;
                // Any mode outside the four constants silences all output.
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    @Override
    public void level(int mode, Integer... level) {
        this.mCurMode = mode;
        // Only one threshold is kept. The varargs are reduced to a single value by
        // Util.getFirstObject, which is given VERBOSE as its default argument.
        this.mCurLevel = Util.getFirstObject(level, ILogger.VERBOSE);
    }
}
