/*
 * Parses a service reply of the form {"rval": n, "result": {...}} into a result code plus the full
 * and "result" JSON objects. The noNetWorkMsg and timeout strings use the same shape, so passing
 * them to the String constructor gives codes -2 and 504.
 */
package foundation.fds;

import org.json.JSONObject;

import uikit.component.Util;

public class HttpResult {
    /**
     * Stays -1 when the constructor receives no JSON object.
     */
    public int code = -1;
    public JSONObject objData;
    public JSONObject data;
    public static final int ERR_CODE_NO_NET = -2;
    public static final int ERR_CODE_TIMEOUT = 504;
    public Object obj;

    public String msg;

    /**
     * Gives {"rval":-2}, which parses back to code -2.
     */
    public static String noNetWorkMsg() {
        return String.format("{\"rval\":%s}", ERR_CODE_NO_NET);
    }

    public static String timeout() {
        return String.format("{\"rval\":%s}", HttpResult.ERR_CODE_TIMEOUT);
    }

    public HttpResult() {
    }

    public HttpResult(JSONObject objRet) {
        if (objRet != null) {
            objData = objRet;
            code = objRet.optInt("rval");
            data = objRet.optJSONObject("result");
        }
    }

    /**
     * Parses the text with Util.getJSONObject, then reads it like a JSON reply.
     */
    public HttpResult(String dataStr) {
        this(Util.getJSONObject(dataStr));
    }

    /**
     * Only rval 0 counts as success.
     */
    public boolean isOk() {
        return code == 0;
    }
}
