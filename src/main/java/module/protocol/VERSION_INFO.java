/*
 * Holds one version record: name, numeric code, download link and description text, under
 * same-named JSON keys. Missing keys read as empty strings or 0, and toJson omits any string field
 * left null.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VERSION_INFO implements Serializable{
	public String version_name;
	public int version_code;
	public String download_url;
	public String content;
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if(jsonObject != null) {
			version_name = jsonObject.optString("version_name");
			version_code = jsonObject.optInt("version_code");
			download_url = jsonObject.optString("download_url");
			content = jsonObject.optString("content");
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();

		localItemObject.put("version_name", version_name);
		localItemObject.put("version_code", version_code);
		localItemObject.put("download_url", download_url);
		localItemObject.put("content", content);

		return localItemObject;
	}
}
