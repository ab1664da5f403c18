/*
 * Holds a result code and a list of SYSMSGDETAIL entries parsed from the result array, and writes
 * them back in the same shape. Each entry converts itself through its own fromJson and toJson, in
 * array order.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysMsgDetailListResponse implements Serializable {
    public int rval;
    public ArrayList<SYSMSGDETAIL> result = new ArrayList<SYSMSGDETAIL>();

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            this.rval = itemObject.optInt("rval");
            // A missing or non-array result leaves the list as it was, while rval is still
            // updated.
            JSONArray itemJSONArray = itemObject.optJSONArray("result");
            if (itemJSONArray != null) {
                for (int idx=0; idx<itemJSONArray.length(); idx++) {
                    // getJSONObject throws JSONException when an element is not an object, which
                    // stops parsing; the entries read before it stay in result.
                    JSONObject JSONObject = itemJSONArray.getJSONObject(idx);
                    SYSMSGDETAIL sysmsgdetail = new SYSMSGDETAIL();
                    sysmsgdetail.fromJson(JSONObject);

                    result.add(sysmsgdetail);
                }
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("rval", this.rval);

        JSONArray itemJSONArray = new JSONArray();
        for (int idx=0; idx<this.result.size(); idx++) {
            SYSMSGDETAIL itemData = this.result.get(idx);
            JSONObject itemJSONObject = itemData.toJson();
            itemJSONArray.put(itemJSONObject);
        }
        localItemObject.put("result", itemJSONArray);

        return localItemObject;
    }
}
