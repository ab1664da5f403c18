/*
 * Parses the JSON answer of the upload-init request: an error_code is copied into code, otherwise
 * the file token and the server's part size are read, and code is set to 0 only when both are
 * usable.
 */
package foundation.fds.wb;

import foundation.activeandroid.util.Log;
import foundation.fds.HttpResult;

import org.json.JSONObject;

import uikit.component.Util;

public class InitResult extends HttpResult {
    String fileToken;
    long length;

    public InitResult(JSONObject json) {
        if (json != null) {
            objData = json;
            Log.e("Feng@InitResult", objData.toString());
            if (json.has("error_code")) {
                code = json.optInt("error_code");
            } else {
                fileToken = json.optString("fileToken");
                //返回的是KB 所以需要转换成B
                length = json.optLong("length") * 1024;
                // For example, a length of 512 becomes 524288 bytes; a missing token or a zero
                // length leaves code as it was.
                if (Util.isNotEmpty(fileToken) && length > 0) {
                    this.code = 0;
                }
            }
            data = json.optJSONObject("result");
        }
    }

    public InitResult(String obj) {
        this(Util.getJSONObject(obj));
    }
}
