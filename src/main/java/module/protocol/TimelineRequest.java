/*
 * Carries cmd, token, filename and an integer count for a timeline query, and converts them to and
 * from JSON objects using identical key names.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineRequest implements Serializable {
    public String cmd;
    public String token;
    public String filename;
    public int count;

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            JSONArray itemJSONArray = new JSONArray();
            this.cmd = itemObject.optString("cmd");

            this.token = itemObject.optString("token");

            this.filename = itemObject.optString("filename");

            // optInt returns 0 when count is missing or not numeric, so a parsed request without
            // it holds 0. A numeric string such as "10" is coerced to 10.
            this.count = itemObject.optInt("count");
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        JSONArray itemJSONArray = new JSONArray();
        localItemObject.put("cmd", this.cmd);
        localItemObject.put("token", this.token);
        localItemObject.put("filename", this.filename);
        localItemObject.put("count", this.count);

        return localItemObject;
    }
}
