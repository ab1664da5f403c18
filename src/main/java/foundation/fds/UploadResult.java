/*
 * Result of an upload, as a code from 0 to 4 and an optional message. The checks group codes into
 * success, user cancel and errors, and OK and TIMEOUT are prebuilt instances for the most common
 * outcomes.
 */
package foundation.fds;

public class UploadResult {
    public static final int UPLOAD_SUCCESS = 0;//上传成功
    public static final int UPLOAD_CANCEL = 1;//用户取消
    public static final int UPLOAD_ERROR = 2;//发生异常
    public static final int UPLOAD_ERROR_INVALID_TOKEN = 3;//token过期
    public static final int UPLOAD_ERROR_TIMEOUT = 4;//超时
    /**
     * OK and TIMEOUT are shared, non-final static instances, so changing their code or msg affects
     * every user.
     */
    public static UploadResult OK = new UploadResult(UPLOAD_SUCCESS);

    public static UploadResult TIMEOUT = new UploadResult(UPLOAD_ERROR_TIMEOUT);
    public int code;
    public String msg;

    public UploadResult(int code) {
        this.code = code;
    }

    public UploadResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public boolean isOk() {
        return code == UPLOAD_SUCCESS;
    }
    public boolean isCancel() {
        return code == UPLOAD_CANCEL;
    }
    /**
     * True for every code except success and cancel, so invalid token, timeout and unknown codes
     * all count as errors.
     */
    public boolean isError() {
        return code != UPLOAD_SUCCESS && code != UPLOAD_CANCEL;
    }
    public boolean isInvalidToken() {
        return code == UPLOAD_ERROR_INVALID_TOKEN;
    }
    public boolean isTimeout() {
        return code == UPLOAD_ERROR_TIMEOUT;
    }
}
