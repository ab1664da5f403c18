/*
 * Holds cmd, count and id for a message query and maps each of them to a JSON key of the same
 * name, in both directions.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysmsgRequest implements Serializable {
    public String cmd;
    public int count;
    public String id;

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            JSONArray itemJSONArray = new JSONArray();
            this.cmd = itemObject.optString("cmd");

            this.count = itemObject.optInt("count");

            this.id = itemObject.optString("id");
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        JSONArray itemJSONArray = new JSONArray();
        localItemObject.put("cmd", this.cmd);
        localItemObject.put("count", this.count);
        // A null id drops the id key from the output, because org.json removes a key when it is
        // put with null.
        localItemObject.put("id", this.id);

        return localItemObject;
    }
}
