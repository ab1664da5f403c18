/*
 * Holds the list query parameters cmd, token, filename and count, all strings, under same-named
 * JSON keys. fromJson gives empty strings for missing keys, while toJson leaves out any field that
 * is still null, because org.json drops null values.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserVideoListRequest  implements Serializable {
	public String			cmd;
	public String			token;
	public String			filename;
	public String			count;

	public void fromJson(JSONObject jsonObject) throws JSONException {
		if(jsonObject != null) {
			cmd = jsonObject.optString("cmd");
			token = jsonObject.optString("token");
			filename = jsonObject.optString("filename");
			count = jsonObject.optString("count");
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		JSONArray itemJSONArray = new JSONArray();

		localItemObject.put("cmd", cmd);
		localItemObject.put("token", token);
		localItemObject.put("filename", filename);
		localItemObject.put("count", count);

		return localItemObject;
	}
}
