/*
 * Holds a share command with its token, a list of file names and an integer action. It converts
 * them to and from a JSON object whose keys match the field names. fromJson fills the fields from
 * a parsed object, and toJson builds a fresh object from them.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareRequest implements Serializable {
    public String cmd;
    public String token;
    /**
     * Starts empty, and fromJson appends to it without clearing, so parsing twice keeps the
     * earlier names as well.
     */
    public ArrayList<String> filename = new ArrayList<String>();
    public int action;

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            JSONArray itemJSONArray = new JSONArray();
            this.cmd = itemObject.optString("cmd");

            this.token = itemObject.optString("token");
            itemJSONArray = itemObject.optJSONArray("filename");
            if (itemJSONArray != null) {
                for (int idx=0; idx<itemJSONArray.length(); idx++) {
                    // optString yields an empty string for a slot it cannot read, so each array
                    // slot adds one entry.
                    String shareItem = itemJSONArray.optString(idx);

                    this.filename.add(shareItem);
                }
            }

            this.action = itemObject.optInt("action");
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        JSONArray itemJSONArray = new JSONArray();
        localItemObject.put("cmd", this.cmd);
        localItemObject.put("token", this.token);
        JSONArray shareJSONArray = new JSONArray();
        for (int idx=0; idx<this.filename.size(); idx++) {
            shareJSONArray.put(this.filename.get(idx));
        }
        localItemObject.put("filename", shareJSONArray);
        localItemObject.put("action", this.action);
        return localItemObject;
    }
}
