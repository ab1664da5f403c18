/*
 * Unchecked exception thrown while writing a part once the session's cancel flag is set.
 */
package foundation.fds;

public class CancelUploadException extends RuntimeException {
    public CancelUploadException() {
        super("user cancel upload !!");
    }
}
