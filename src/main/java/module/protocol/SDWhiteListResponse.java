/*
 * Parses the SD white-list reply, an rval and a JSON array whose elements each go through
 * SDCARDINFO.fromJson into result; toJson rebuilds the array from the list in the same order.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDWhiteListResponse implements Serializable{

	public int rval;
	public ArrayList<SDCARDINFO> result = new ArrayList<SDCARDINFO>();

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			rval = jSONObject.optInt("rval");
			JSONArray subItemArray = jSONObject.optJSONArray("result");
			if(subItemArray != null) {
				// Entries are appended without clearing, so reusing an instance accumulates them.
				for (int j = 0; j < subItemArray.length(); j++) {
					// getJSONObject throws JSONException for an element that is not an object,
					// stopping the parse with earlier entries already in result.
					JSONObject subItemObject = subItemArray.getJSONObject(j);
					SDCARDINFO localItemObject = new SDCARDINFO();
					localItemObject.fromJson(subItemObject);
					result.add(localItemObject);
				}
			}
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		JSONArray itemJSONArray = new JSONArray();
		localItemObject.put("rval",rval);
		itemJSONArray = new JSONArray();
		for(int j =0;j<result.size();j++){
			SDCARDINFO itemData = result.get(j);
			JSONObject itemJSONObject = itemData.toJson();
			itemJSONArray.put(itemJSONObject);
		}
		localItemObject.put("result",itemJSONArray);
		return localItemObject;
	}

}
