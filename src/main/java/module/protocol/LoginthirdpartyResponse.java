/*
 * Holds the reply to a vendor login: an integer rval and a result string. fromJson reads them as 0
 * and an empty string when the keys are missing, and toJson writes them back under the same keys.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginthirdpartyResponse implements Serializable {
    public int rval;
    public String result;

    public LoginthirdpartyResponse() {
    }

    public void fromJson(JSONObject itemObject) throws JSONException {
        if (itemObject != null) {
            JSONArray itemArray = new JSONArray();
            this.rval = itemObject.optInt("rval");
            this.result = itemObject.optString("result");
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject itemObject = new JSONObject();
        JSONArray itemArray = new JSONArray();
        itemObject.put("rval", rval);
        itemObject.put("result", result);
        return itemObject;
    }
}
