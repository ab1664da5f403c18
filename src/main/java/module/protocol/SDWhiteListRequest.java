/*
 * Requests the SD card white list, sending cmd and an integer update_time as JSON.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SDWhiteListRequest implements Serializable{

	public String cmd;
	public int update_time;

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			cmd = jSONObject.optString("cmd");
			// update_time reads as 0 when absent, and cmd as an empty string.
			update_time = jSONObject.optInt("update_time");
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("cmd",cmd);
		localItemObject.put("update_time",update_time);
		return localItemObject;
	}

}
