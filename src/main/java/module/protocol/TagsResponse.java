/*
 * Holds a result code and a flat list of tag strings taken from the result array, and writes the
 * same shape back as JSON.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsResponse implements Serializable {
    public int rval;
    /**
     * Starts empty and grows only through the appends in fromJson.
     */
    public ArrayList<String> result = new ArrayList<String>();

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            JSONArray itemJSONArray = new JSONArray();
            this.rval = itemObject.optInt("rval");
            itemJSONArray = itemObject.optJSONArray("result");
            if (itemJSONArray != null) {
                for (int idx=0; idx<itemJSONArray.length(); idx++) {
                    // optString returns an empty string for a slot it cannot read, so each array
                    // slot adds one entry. The list therefore grows by the array length; for
                    // example, three tags give three strings.
                    String tagItem = itemJSONArray.optString(idx);

                    this.result.add(tagItem);
                }
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        JSONArray itemJSONArray = new JSONArray();
        localItemObject.put("rval", this.rval);

        JSONArray tagJSONArray = new JSONArray();
        for (int idx=0; idx<this.result.size(); idx++) {
            tagJSONArray.put(this.result.get(idx));
        }
        localItemObject.put("result", tagJSONArray);

        return localItemObject;
    }
}
