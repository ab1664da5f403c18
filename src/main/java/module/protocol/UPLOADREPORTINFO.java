/*
 * One entry of an upload report, holding an sid string plus picture and video counts, mapped to
 * and from JSON keys of the same names.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UPLOADREPORTINFO implements Serializable {
    public String sid;
    public int pic_count;
    public int video_count;

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            this.sid = itemObject.optString("sid");

            // Counts read as 0 when absent or non-numeric, so an entry carrying only sid reports
            // zero pictures and zero videos.
            this.pic_count = itemObject.optInt("pic_count");

            this.video_count = itemObject.optInt("video_count");
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("sid", this.sid);
        localItemObject.put("pic_count", this.pic_count);
        localItemObject.put("video_count", this.video_count);

        return localItemObject;
    }
}
