/*
 * Holds the cmd, sys, id and count parameters of a detail-list query and converts them to and from
 * JSON under the same key names.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SysMsgDetailListRequest implements Serializable {
    public String cmd;
    public int sys;
    public String id;
    public int count;

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            this.cmd = itemObject.optString("cmd");

            this.sys = itemObject.optInt("sys");

            this.id = itemObject.optString("id");

            this.count = itemObject.optInt("count");
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("cmd", this.cmd);
        localItemObject.put("sys", this.sys);
        localItemObject.put("id", this.id);
        localItemObject.put("count", this.count);
        // app_location is always sent with the fixed value local, and fromJson never reads it
        // back, so it does not survive a round trip.
        localItemObject.put("app_location", "local");

        return localItemObject;
    }
}
