/*
 * Describes a removal request carrying cmd, token and a list of file names, with the names
 * serialized as a JSON array.
 */
package module.protocol;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoveRequest{

	public String cmd;
	public String token;
	public ArrayList<String> filename = new ArrayList<String>();

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			JSONArray subItemArray = new JSONArray();
			cmd = jSONObject.optString("cmd");
			token = jSONObject.optString("token");
			// Names are appended to the existing list, so parsing twice into one instance doubles
			// them; a missing or non-array filename leaves the list untouched.
			subItemArray = jSONObject.optJSONArray("filename");
			if(subItemArray != null) {
				for (int j = 0; j < subItemArray.length(); j++) {
					filename.add(subItemArray.optString(j));
				}
			}
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		JSONArray itemJSONArray = new JSONArray();
		localItemObject.put("cmd",cmd);
		localItemObject.put("token",token);
		itemJSONArray = new JSONArray();
		// The list is always written, as an empty array when no names were added.
		for(int j =0;j<filename.size();j++) {
			itemJSONArray.put(filename.get(j));
		}
		localItemObject.put("filename",itemJSONArray);
		return localItemObject;
	}

}
