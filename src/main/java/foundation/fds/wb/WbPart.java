/*
 * Sends one part of the file with retries and parses the answer for that part. WbFileUploader
 * builds each WbPart with its offset, length, URL and the shared SessionConfig, then calls
 * uploadPart once.
 */
package foundation.fds.wb;

import foundation.fds.FdsPart;
import foundation.fds.HttpHelper;
import foundation.fds.ObjWrapper;
import foundation.fds.RetryAssistant;

import uikit.component.Util;

public class WbPart extends FdsPart {

    @Override
    public WbPartUploadResult uploadPart() {
        final ObjWrapper<WbPartUploadResult> result = new ObjWrapper<>();
        final long already = config.alreadyPutLength;
        RetryAssistant.dealWithRetry(new RetryAssistant.Operation() {
            @Override
            public boolean call() {
                // Resets the shared progress count to its value from before the first try, so each
                // retry starts from the same progress value.
                config.alreadyPutLength = already;
                // 开始上传 part 并传回结果
                String postResult = HttpHelper.postData(WbPart.this);
                result.obj = new WbPartUploadResult(postResult);
                return result.obj.isOk(WbPart.this);
            }
        }, config.retryCount);
        return result.obj;
    }

    public static class WbPartUploadResult extends AbsPartUploadResult {
        public static final String TIMEOUT = "{\"error_code\":504}";
        // 单独为 wb 上传服务
        int errorCode;
        String fid;
        boolean success;

        public WbPartUploadResult(String result) {
            super(result);
        }

        @Override
        public void create() {
            if (data != null) {
                errorCode = data.optInt("error_code", 0);
                fid = data.optString("fid");
                success = data.optBoolean("succ");
            }
        }

        @Override
        public boolean isOk(FdsPart part) {
            // A part counts as sent only with no error code and either succ true or a non-empty
            // fid; {"error_code":504} fails and is mapped to TIMEOUT by WbFileUploader.
            return errorCode == 0 && (success || Util.isNotEmpty(fid));
        }
    }
}
