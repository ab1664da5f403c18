/*
 * Holds the string parameters cmd, token, keyword, filename and count of a tag-list query and
 * converts them to and from JSON with matching keys.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TagListApiRequest implements Serializable {
    public String cmd;
    public String token;
    public String keyword;
    public String filename;
    /**
     * count is kept as a String, so it travels as a JSON string such as "20" rather than as a
     * number. fromJson reads a numeric count as its text.
     */
    public String count;

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            this.cmd = itemObject.optString("cmd");

            this.token = itemObject.optString("token");

            this.keyword = itemObject.optString("keyword");

            this.filename = itemObject.optString("filename");

            this.count = itemObject.optString("count");
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("cmd", this.cmd);
        localItemObject.put("token", this.token);
        localItemObject.put("keyword", this.keyword);
        localItemObject.put("filename", this.filename);
        localItemObject.put("count", this.count);

        return localItemObject;
    }
}
