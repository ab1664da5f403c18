/*
 * Unchecked exception type that carries only a message string.
 */
package foundation.log;

public class UserDebugLog extends RuntimeException{
    public UserDebugLog(final String message) {
        super(message);
    }
}
