/*
 * Parses the version check reply into rval and up to three VERSION_INFO records keyed "soft",
 * "hard" and "remoter". When rval is 0, parsing also sets the app-wide server language from the
 * reply's location and saves it through SystemInfo, so it has a side effect beyond this object.
 * toJson writes back the same layout.
 */
package module.protocol;

import bootstrap.appContainer.AppConst;

import foundation.helper.SystemInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import module.utils.MultiLanguageUtil;

import org.json.JSONException;
import org.json.JSONObject;

import uikit.component.Util;

public class VersioncheckResponse  implements Serializable{
	public int			rval;

	/**
	 * Holds only the keys found in the reply; fromJson adds to it without clearing, and a repeated
	 * key overwrites the earlier record.
	 */
	public Map<String, VERSION_INFO> result = new HashMap<String, VERSION_INFO>();

	/**
	 * rval and the server language are set before the version objects are read. A missing "soft",
	 * "hard" or "remoter" is skipped and leaves no entry in result.
	 */
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if(jsonObject != null) {
			rval = jsonObject.optInt("rval");

			String location = null;
			JSONObject jsonResult = jsonObject.optJSONObject("result");
			if(jsonResult != null) {
				/** The server location selects the language environment **/
				if(rval==0){
					location = jsonResult.optString("location");
					if(Util.isNotEmpty(location)){
						// A location other than the three listed matches no case, so
						// sCurServerEnvLang keeps its prior value, and that prior value is still
						// saved below.
						switch(location)
						{
							case "local":
								AppConst.sCurServerEnvLang = MultiLanguageUtil.EnvLang.Cn;
								break;
							case "out":
								AppConst.sCurServerEnvLang = MultiLanguageUtil.EnvLang.En;
								break;
							case "singapore":
								AppConst.sCurServerEnvLang = MultiLanguageUtil.EnvLang.Tw;
								break;
						}
						SystemInfo.setLastEnvLang(AppConst.sCurServerEnvLang);
					}
				}
				JSONObject softJsonObject = jsonResult.optJSONObject("soft");
				JSONObject hardJsonObject = jsonResult.optJSONObject("hard");
				JSONObject remoterJsonObject = jsonResult.optJSONObject("remoter");
				if(softJsonObject!=null){
					VERSION_INFO subItem = new VERSION_INFO();
					subItem.fromJson(softJsonObject);
					result.put("soft", subItem);
				}
				if(hardJsonObject!=null){
					VERSION_INFO subItem = new VERSION_INFO();
					subItem.fromJson(hardJsonObject);
					result.put("hard", subItem);
				}
				if(remoterJsonObject!=null){
					VERSION_INFO subItem = new VERSION_INFO();
					subItem.fromJson(remoterJsonObject);
					result.put("remoter", subItem);
				}
			}

		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();

		localItemObject.put("rval", rval);

		JSONObject resultObject = new JSONObject();
		// The "result" object is written even when the map is empty, as an empty JSON object.
		if(result != null) {
			VERSION_INFO softVersion = result.get("soft");
			if(softVersion != null)
				resultObject.put("soft", softVersion.toJson());
			VERSION_INFO hardVersion = result.get("hard");
			if(hardVersion != null)
				resultObject.put("hard", hardVersion.toJson());
			VERSION_INFO remoterVersion = result.get("remoter");
			if(remoterVersion != null)
				resultObject.put("remoter", remoterVersion.toJson());
		}
		localItemObject.put("result", resultObject);

		return localItemObject;
	}
}
