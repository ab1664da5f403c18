/*
 * Parses a music-list reply into its status code and AUDIOS entries, and can write them back as
 * JSON. Each array element is built through AUDIOS.fromJson, and toJson uses AUDIOS.toJson.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudiosResponse implements Serializable {
    public int rval; // 0:success, non-zero failed
    public ArrayList<AUDIOS> result = new ArrayList<AUDIOS>();

    public AudiosResponse() {
        super();
    }

    /**
     * Appends to result without clearing it, so reusing one response accumulates entries. A
     * missing "rval" reads as 0, the success value.
     */
    public void fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            JSONArray subItemArray = null;
            subItemArray = new JSONArray();
            rval = jsonObject.optInt("rval");
            subItemArray = jsonObject.optJSONArray("result");
            if (subItemArray != null) {
                for (int i = 0; i < subItemArray.length(); i++) {
                    // getJSONObject throws on a non-object element, ending the parse with earlier
                    // entries already added.
                    JSONObject subItemObject = subItemArray.getJSONObject(i);
                    AUDIOS subItem = new AUDIOS();
                    subItem.fromJson(subItemObject);
                    result.add(subItem);
                }
            }
        }
    }

    /**
     * Always writes a "result" array, even when it is empty.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        JSONArray itemJSONArray = null;
        itemJSONArray = new JSONArray();
        localItemObject.put("rval", rval);
        itemJSONArray = new JSONArray();
        for (int i = 0; i < result.size(); i++) {
            AUDIOS itemData = result.get(i);
            JSONObject itemJSONObject = itemData.toJson();
            itemJSONArray.put(itemJSONObject);
        }
        localItemObject.put("result", itemJSONArray);
        return localItemObject;
    }



}
