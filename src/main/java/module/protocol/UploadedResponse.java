/*
 * Carries only the numeric rval of an upload reply under the "rval" key; a missing key reads as 0,
 * and a null object leaves rval unchanged.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadedResponse  implements Serializable {
	public int			rval;

	public void fromJson(JSONObject jsonObject) throws JSONException {
		if(jsonObject != null) {
			rval = jsonObject.optInt("rval");
		}
	}
	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		JSONArray itemJSONArray = new JSONArray();

		localItemObject.put("rval", rval);

		return localItemObject;
	}
}
