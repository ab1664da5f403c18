/*
 * Describes one SD card entry with a name, two integer ids, a string sd_pnm and an update time,
 * each copied to and from a JSON key of the same name.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SDCARDINFO implements Serializable{

	public String sd_name;
	public int sd_mid;
	public int sd_oid;
	public String sd_pnm;
	public int update_time;

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			sd_name = jSONObject.optString("sd_name");
			// Missing numeric keys read as 0 and missing string keys as empty strings.
			sd_mid = jSONObject.optInt("sd_mid");
			sd_oid = jSONObject.optInt("sd_oid");
			sd_pnm = jSONObject.optString("sd_pnm");
			update_time = jSONObject.optInt("update_time");
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("sd_name",sd_name);
		localItemObject.put("sd_mid",sd_mid);
		localItemObject.put("sd_oid",sd_oid);
		localItemObject.put("sd_pnm",sd_pnm);
		localItemObject.put("update_time",update_time);
		return localItemObject;
	}

}
