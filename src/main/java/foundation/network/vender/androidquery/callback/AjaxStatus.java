package foundation.network.vender.androidquery.callback;

/**
 * Outcome of a request: the HTTP status code, or a negative code when the network or the reply
 * failed.
 */
public class AjaxStatus {
    public static final int NETWORK_ERROR = -101;
    public static final int TRANSFORM_ERROR = -103;

    private int code;
    private String message;

    public AjaxStatus() {
    }

    public AjaxStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
