/*
 * Holds a request with cmd, username and a numeric type under same-named JSON keys. fromJson turns
 * missing keys into empty strings or 0; toJson omits a null cmd or username but always writes
 * type.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YzmRequest  implements Serializable{
	public String			cmd;
	public String			username;
	public int 				type;
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if(jsonObject != null) {
			cmd 		= jsonObject.optString("cmd");
			username 			= jsonObject.optString("username");
			type 		= jsonObject.optInt("type");
		}
	}
	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		JSONArray itemJSONArray = new JSONArray();

		localItemObject.put("cmd", cmd);
		localItemObject.put("username", username);
		localItemObject.put("type", type);

		return localItemObject;
	}
}
