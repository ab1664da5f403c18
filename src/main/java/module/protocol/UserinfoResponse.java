/*
 * Reads a user info reply into rval and a USER, and writes it back, leaving out "result" when no
 * USER is set.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserinfoResponse  implements Serializable {
	public int			rval;

	public USER result;

	public void fromJson(JSONObject jsonObject) {
		if(jsonObject != null) {
			rval = jsonObject.optInt("rval");

			// A new USER is stored whenever jsonObject is non-null, even if "result" is absent; in
			// that case null is passed to USER.fromJson.
			USER user = new USER();
			user.fromJson(jsonObject.optJSONObject("result"));
			this.result = user;
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		JSONArray itemJSONArray = new JSONArray();

		localItemObject.put("rval", rval);
		if(result != null) {
			localItemObject.put("result", result.toJson());
		}

		return localItemObject;
	}
}
