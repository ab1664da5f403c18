/*
 * Carries only the integer rval of a reply, mapped to and from a one-key JSON object.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NetTestResponse implements Serializable{

	public int rval;

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			// A missing or non-numeric rval reads as 0.
			rval = jSONObject.optInt("rval");
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();

		localItemObject.put("rval",rval);
		return localItemObject;
	}

}
