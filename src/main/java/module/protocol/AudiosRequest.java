/*
 * Carries only the command string of a music-list request and converts it to and from JSON.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudiosRequest implements Serializable {

    public String cmd;
    public AudiosRequest() {
        super();
    }

    /**
     * A missing "cmd" becomes an empty string; a null object leaves cmd unchanged.
     */
    public void fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            JSONArray subItemArray = null;
            subItemArray = new JSONArray();
            cmd = jsonObject.optString("cmd");

        }
    }

    /**
     * A null cmd leaves the "cmd" key absent.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        JSONArray itemJSONArray = null;
        itemJSONArray = new JSONArray();
        localItemObject.put("cmd", cmd);
        return localItemObject;
    }

}
