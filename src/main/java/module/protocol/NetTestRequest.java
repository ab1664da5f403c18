/*
 * Carries only a cmd string, read from and written to a one-key JSON object.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NetTestRequest implements Serializable{

	public String cmd;

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			// optString gives an empty string when cmd is missing.
			cmd = jSONObject.optString("cmd");
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("cmd",cmd);
		return localItemObject;
	}

}
