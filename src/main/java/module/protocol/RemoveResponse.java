/*
 * Carries only the integer rval of a removal reply, mapped to and from a one-key JSON object, with
 * 0 when the key is missing.
 */
package module.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoveResponse{

	public int rval;

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			JSONArray subItemArray = new JSONArray();
			rval = jSONObject.optInt("rval");
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		JSONArray itemJSONArray = new JSONArray();
		localItemObject.put("rval",rval);
		return localItemObject;
	}

}
