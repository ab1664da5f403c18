/*
 * Maps a profile-update reply, rval plus a USER object under result, parsed and serialized through
 * USER's own methods.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileupdateResponse implements Serializable{

	public int rval;
	public USER result;

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			rval = jSONObject.optInt("rval");
            USER localItemObject = new USER();
            // A USER is always created and assigned, even when result is absent and optJSONObject
            // passes null into its fromJson.
            localItemObject.fromJson(jSONObject.optJSONObject("result"));
            result = localItemObject;
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("rval",rval);
		// The result key is omitted when no USER is held.
		if(result != null){
			localItemObject.put("result", result.toJson());
		}
		return localItemObject;
	}

}
