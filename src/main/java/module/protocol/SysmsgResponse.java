/*
 * Reads a result code and an array of MESSEGE_LIST entries from a response object and can write
 * the same structure back out. fromJson hands each array element to MESSEGE_LIST.fromJson, and
 * toJson hands each entry to MESSEGE_LIST.toJson, keeping array order.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysmsgResponse implements Serializable {
    public int rval;
    public ArrayList<MESSEGE_LIST> result = new ArrayList<MESSEGE_LIST>();

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            JSONArray itemJSONArray = new JSONArray();
            this.rval = itemObject.optInt("rval");
            // optJSONArray returns null when result is missing or not an array, and the loop is
            // then skipped.
            itemJSONArray = itemObject.optJSONArray("result");
            if (itemJSONArray != null) {
                for (int idx=0; idx<itemJSONArray.length(); idx++) {
                    JSONObject JSONObject = itemJSONArray.getJSONObject(idx);
                    MESSEGE_LIST messege_list = new MESSEGE_LIST();
                    messege_list.fromJson(JSONObject);

                    result.add(messege_list);
                }
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        JSONArray itemJSONArray = new JSONArray();
        // rval is written even when the list is empty, so a fresh instance yields
        // {rval:0,result:[]}.
        localItemObject.put("rval", this.rval);

        itemJSONArray = new JSONArray();
        for (int idx=0; idx<this.result.size(); idx++) {
            MESSEGE_LIST itemData = this.result.get(idx);
            JSONObject itemJSONObject = itemData.toJson();
            itemJSONArray.put(itemJSONObject);
        }
        localItemObject.put("result", itemJSONArray);

        return localItemObject;
    }
}
