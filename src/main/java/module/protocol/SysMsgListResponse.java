/*
 * Turns a response object into a result code plus a list of SYSMSG entries, and back again. SYSMSG
 * itself parses and serializes each entry, in array order.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysMsgListResponse implements Serializable {
    public int rval;
    public ArrayList<SYSMSG> result = new ArrayList<SYSMSG>();

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            this.rval = itemObject.optInt("rval");
            // When result is absent or not an array, the list keeps its current contents, which
            // are empty on a fresh instance.
            JSONArray itemJSONArray = itemObject.optJSONArray("result");
            if (itemJSONArray != null) {
                for (int idx=0; idx<itemJSONArray.length(); idx++) {
                    JSONObject JSONObject = itemJSONArray.getJSONObject(idx);
                    SYSMSG sysmsg = new SYSMSG();
                    sysmsg.fromJson(JSONObject);

                    // Entries are appended, so a second fromJson on the same instance adds to the
                    // first list instead of replacing it.
                    result.add(sysmsg);
                }
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("rval", this.rval);

        JSONArray itemJSONArray = new JSONArray();
        for (int idx=0; idx<this.result.size(); idx++) {
            SYSMSG itemData = this.result.get(idx);
            JSONObject itemJSONObject = itemData.toJson();
            itemJSONArray.put(itemJSONObject);
        }
        localItemObject.put("result", itemJSONArray);

        return localItemObject;
    }
}
