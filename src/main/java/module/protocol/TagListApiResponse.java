/*
 * Parses a result code and an array of SIMPLE_FEED objects from a tag-list response and can
 * serialize them back. SIMPLE_FEED handles the fields of each element.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagListApiResponse implements Serializable {
    public int rval;
    /**
     * Only fromJson adds to this list, by appending, so reusing one instance for two responses
     * yields both sets of feeds.
     */
    public ArrayList<SIMPLE_FEED> result = new ArrayList<SIMPLE_FEED>();

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            JSONArray itemJSONArray = new JSONArray();
            this.rval = itemObject.optInt("rval");
            itemJSONArray = itemObject.optJSONArray("result");
            if (itemJSONArray != null) {
                for (int idx=0; idx<itemJSONArray.length(); idx++) {
                    // A non-object element makes getJSONObject throw JSONException, which ends the
                    // loop with the earlier feeds already added.
                    JSONObject JSONObject = itemJSONArray.getJSONObject(idx);
                    SIMPLE_FEED simple_feed = new SIMPLE_FEED();
                    simple_feed.fromJson(JSONObject);

                    result.add(simple_feed);
                }
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        JSONArray itemJSONArray = new JSONArray();
        localItemObject.put("rval", this.rval);

        // A fresh array is built here, so the output reflects the current list; for example, two
        // feeds give a two-element result array.
        itemJSONArray = new JSONArray();
        for (int idx=0; idx<this.result.size(); idx++) {
            SIMPLE_FEED itemData = this.result.get(idx);
            JSONObject itemJSONObject = itemData.toJson();
            itemJSONArray.put(itemJSONObject);
        }
        localItemObject.put("result", itemJSONArray);

        return localItemObject;
    }
}
