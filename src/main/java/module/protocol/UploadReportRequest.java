/*
 * Builds an upload report made of cmd, token and a res_list of UPLOADREPORTINFO entries, and
 * parses the same structure back. Each entry converts itself, so this class handles only the list
 * and the two strings.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadReportRequest implements Serializable {
    public String cmd;
    public String token;
    public ArrayList<UPLOADREPORTINFO> res_list = new ArrayList<UPLOADREPORTINFO>();

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            this.cmd = itemObject.optString("cmd");

            this.token = itemObject.optString("token");

            // Without a res_list array the list is left untouched, so a fresh instance stays
            // empty.
            JSONArray itemJSONArray = itemObject.optJSONArray("res_list");
            if (itemJSONArray != null) {
                for (int idx=0; idx<itemJSONArray.length(); idx++) {
                    JSONObject JSONObject = itemJSONArray.getJSONObject(idx);
                    UPLOADREPORTINFO uploadreportinfo = new UPLOADREPORTINFO();
                    uploadreportinfo.fromJson(JSONObject);

                    res_list.add(uploadreportinfo);
                }
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("cmd", this.cmd);
        localItemObject.put("token", this.token);

        // The array is rebuilt from res_list on every call and keeps insertion order. An empty
        // list is still sent as res_list: [] rather than being omitted.
        JSONArray itemJSONArray = new JSONArray();
        for (int idx=0; idx<this.res_list.size(); idx++) {
            UPLOADREPORTINFO itemData = this.res_list.get(idx);
            JSONObject itemJSONObject = itemData.toJson();
            itemJSONArray.put(itemJSONObject);
        }
        localItemObject.put("res_list", itemJSONArray);

        return localItemObject;
    }
}
