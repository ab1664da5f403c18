/*
 * Holds the fields of a profile-update request and converts them to and from JSON; gender is an
 * integer and the others are strings.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileupdateRequest implements Serializable{

	public String cmd;
	public String token;
	public int gender;
	public String nickname;
	public String email;
	public String signature;

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			cmd = jSONObject.optString("cmd");
			token = jSONObject.optString("token");
			gender = jSONObject.optInt("gender");
			nickname = jSONObject.optString("nickname");
			email = jSONObject.optString("email");
			// The signature field travels under the JSON key autograph in both directions, so
			// renaming the key on only one side breaks the mapping.
			signature = jSONObject.optString("autograph");
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("cmd",cmd);
		localItemObject.put("token",token);
		localItemObject.put("gender",gender);
		localItemObject.put("nickname",nickname);
		localItemObject.put("email",email);
		localItemObject.put("autograph",signature);
		return localItemObject;
	}

}
