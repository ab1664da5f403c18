/*
 * Holds the three string fields of a media-detail request and converts them to and from a flat
 * JSON object whose keys match the field names.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediadetailRequest implements Serializable{

	public String cmd;
	public String token;
	public String filename;
	
	/**
	 * Missing keys become empty strings through optString; a null argument leaves every field as
	 * it was.
	 */
	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			JSONArray subItemArray = new JSONArray();
			cmd = jSONObject.optString("cmd");
			token = jSONObject.optString("token");
			filename = jSONObject.optString("filename");
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		JSONArray itemJSONArray = new JSONArray();
		localItemObject.put("cmd",cmd);
		localItemObject.put("token",token);
		localItemObject.put("filename",filename);
		return localItemObject;
	}

}
