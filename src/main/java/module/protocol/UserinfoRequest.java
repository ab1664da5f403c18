/*
 * Builds the user info query. toJson sends userId under the key "author_id", but fromJson reads
 * only cmd and token, so userId is not restored from JSON.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserinfoRequest  implements Serializable {
	public String			cmd;
	public String			token;

	public String userId;

	public void fromJson(JSONObject jsonObject) throws JSONException {
		if(jsonObject != null) {
			cmd = jsonObject.optString("cmd");
			token = jsonObject.optString("token");
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();

		localItemObject.put("cmd", cmd);
		localItemObject.put("token", token);
		localItemObject.put("author_id", userId);

		return localItemObject;
	}
}
