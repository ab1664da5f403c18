/*
 * Maps a media-detail reply, an integer rval plus a nested FEED under result, which is parsed and
 * written through FEED's own fromJson and toJson.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediadetailResponse implements Serializable{

	public int rval;
    public FEED result;

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			rval = jSONObject.optInt("rval");
            FEED localItemObject = new FEED();
            // optJSONObject yields null when result is absent or not an object, and that null is
            // passed to FEED.fromJson; a new FEED is assigned either way.
            localItemObject.fromJson(jSONObject.optJSONObject("result"));
            result = localItemObject;
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		JSONArray itemJSONArray = new JSONArray();
		localItemObject.put("rval",rval);
        // The result key is left out of the output when no FEED is held.
        if(result != null){
            localItemObject.put("result", result.toJson());
        }
		return localItemObject;
	}

}
