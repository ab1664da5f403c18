/*
 * Carries the integer result code of a share call and maps it to and from the JSON key rval.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareResponse implements Serializable {
    public int rval;

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null){
            JSONArray itemJSONArray = new JSONArray();
            // optInt gives 0 when rval is absent or not a number, so a missing code reads as 0.
            this.rval = itemObject.optInt("rval");
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        JSONArray itemJSONArray = new JSONArray();
        localItemObject.put("rval", this.rval);
        return localItemObject;
    }
}
