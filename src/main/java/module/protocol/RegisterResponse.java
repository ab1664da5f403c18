/*
 * Maps a registration reply in which result is a plain string rather than an object, alongside the
 * integer rval.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterResponse implements Serializable{

	public int rval;
	public String result;

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			JSONArray subItemArray = new JSONArray();
			rval = jSONObject.optInt("rval");
			// A missing result reads as an empty string and a missing rval as 0.
			result = jSONObject.optString("result");
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		JSONArray itemJSONArray = new JSONArray();
		localItemObject.put("rval",rval);
		localItemObject.put("result",result);
		return localItemObject;
	}

}
