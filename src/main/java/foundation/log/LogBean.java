/*
 * Declares an empty class passed between Creator, Writer and Uploader.
 */
package foundation.log;

public class LogBean {
}
