/*
 * Turns a log message or a throwable into a LogBean for the Writer.
 */
package foundation.log;

public interface Creator {
    LogBean create(String log);
    LogBean create(Throwable exception);
}
