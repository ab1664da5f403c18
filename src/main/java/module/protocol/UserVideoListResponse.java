/*
 * Parses a video list reply into rval and a list of SIMPLE_FEED items, and writes it back under
 * the same "rval" and "result" keys.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserVideoListResponse  implements Serializable  {
	public int			rval;

	/**
	 * fromJson appends to this list without clearing it, so reusing an instance keeps earlier
	 * items.
	 */
	public ArrayList<SIMPLE_FEED> result = new ArrayList<SIMPLE_FEED>();

	public void fromJson(JSONObject jsonObject) throws JSONException {
		if(jsonObject != null) {
			JSONArray subItemArray = null;
			rval = jsonObject.optInt("rval");
			subItemArray = jsonObject.optJSONArray("result");
			if(subItemArray != null) {
				for(int i = 0; i < subItemArray.length(); i++) {
					// Unlike the opt calls, getJSONObject throws JSONException when an element is
					// not an object, which ends parsing with the earlier items already added.
					JSONObject subItemObject = subItemArray.getJSONObject(i);
					SIMPLE_FEED subItem = new SIMPLE_FEED();
					subItem.fromJson(subItemObject);
					result.add(subItem);
				}
			}
		}
	}
	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		JSONObject itemJSONObject = null;
		JSONArray itemJSONArray = new JSONArray();

		localItemObject.put("rval", rval);
		for(int i = 0; i < result.size(); i++)
		{
			SIMPLE_FEED itemData = result.get(i);
			itemJSONObject = itemData.toJson();
			itemJSONArray.put(itemJSONObject);
		}
		localItemObject.put("result", itemJSONArray);

		return localItemObject;
	}
}
