/*
 * Carries the version check query: software, firmware and remote version codes plus device
 * identifiers, all sent as strings.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VersioncheckRequest  implements Serializable {
	public String cmd;
	public String software_version_code;
	public String IMEI;
	public String firmware_version_code;
	public String SID;
	public String remoterware_version_code;
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if(jsonObject != null) {
			cmd = jsonObject.optString("cmd");
			software_version_code = jsonObject.optString("software_version_code");
			IMEI = jsonObject.optString("IMEI");
			// The field firmware_version_code uses the JSON key "hardware_version_code" in both
			// directions, so the two methods must change together.
			firmware_version_code = jsonObject.optString("hardware_version_code");
			SID = jsonObject.optString("SID");
			remoterware_version_code = jsonObject.optString("remoterware_version_code");
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();

		localItemObject.put("cmd", cmd);
		localItemObject.put("software_version_code", software_version_code);
		localItemObject.put("IMEI", IMEI);
		localItemObject.put("hardware_version_code", firmware_version_code);
		localItemObject.put("SID", SID);
		localItemObject.put("remoterware_version_code", remoterware_version_code);
		// Every serialized request carries "app_location" set to "local"; fromJson ignores this
		// key, so it is not kept on the object.
		localItemObject.put("app_location", "local");

		return localItemObject;
	}
}
