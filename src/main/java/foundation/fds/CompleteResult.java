/*
 * Parses the server's reply to a multipart-complete request as JSON. The reply counts as a success
 * only when both accessKeyId and objectName are present.
 */
package foundation.fds;

import foundation.activeandroid.util.Log;

import org.json.JSONObject;

import uikit.component.Util;

public class CompleteResult {
    private JSONObject data;

    public CompleteResult(String res) {
        this.data = Util.getJSONObject(res);
        if (Util.isEmpty(res)) Log.e("Feng", "CompleteResult =-> Error");
        else Log.e("Feng", res);
    }

    public boolean isOk() {
        return data != null && data.has("accessKeyId") && data.has("objectName") && data.has("accessKeyId");
    }
}
