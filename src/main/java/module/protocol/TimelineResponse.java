/*
 * Converts a timeline response into a result code and a list of SIMPLE_FEED entries, and back
 * again. SIMPLE_FEED parses and serializes each feed, in array order.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineResponse implements Serializable {
    /**
     * Starts at -1, so an instance that was never filled, or that was given a null object, differs
     * from one holding code 0. Once fromJson runs on a real object, a missing rval becomes 0, not
     * -1.
     */
    public int rval = -1;
    public ArrayList<SIMPLE_FEED> result = new ArrayList<SIMPLE_FEED>();

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            JSONArray itemJSONArray = new JSONArray();
            this.rval = itemObject.optInt("rval");
            itemJSONArray = itemObject.optJSONArray("result");
            if (itemJSONArray != null) {
                for (int idx=0; idx<itemJSONArray.length(); idx++) {
                    // getJSONObject throws JSONException for a non-object element, leaving the
                    // feeds before it in result.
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
