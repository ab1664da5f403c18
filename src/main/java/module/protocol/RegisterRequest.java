/*
 * Holds the string fields of a registration request, including yzm, and copies each to and from a
 * JSON key of the same name.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest implements Serializable{

	public String cmd;
	public String username;
	public String password;
	public String email;
	public String yzm;

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			JSONArray subItemArray = new JSONArray();
			cmd = jSONObject.optString("cmd");
			username = jSONObject.optString("username");
			// Each field read here becomes an empty string, not null, when its key is missing.
			password = jSONObject.optString("password");
			email = jSONObject.optString("email");
			yzm = jSONObject.optString("yzm");
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		JSONArray itemJSONArray = new JSONArray();
		// Fields that are still null are left out of the JSON, since org.json's put drops a key
		// whose value is null.
		localItemObject.put("cmd",cmd);
		localItemObject.put("username",username);
		localItemObject.put("password",password);
		localItemObject.put("email",email);
		localItemObject.put("yzm",yzm);
		return localItemObject;
	}

}
