/*
 * Holds the fields of an upload request and converts them to and from a JSON object. fromJson and
 * toJson use the same keys, so fields written by toJson read back unchanged, except that keywords
 * are appended rather than replaced.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadedRequest  implements Serializable{
	public String			cmd;
	public String			token;
	public String			filename;
	public long				picSize;
	public int				type;
	public String			title;
	public String			description;
	/**
	 * Starts empty and is only ever added to; fromJson appends each array element, so calling it
	 * twice on one instance doubles the list.
	 */
	public ArrayList<String>	keywords = new ArrayList<String>();
	public int published;
	public long playTime;
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if(jsonObject != null) {
			// Missing keys give defaults rather than nulls: optString yields an empty string, and
			// optInt or optLong yield 0.
			cmd = jsonObject.optString("cmd");
			token = jsonObject.optString("token");
			filename = jsonObject.optString("filename");
			type = jsonObject.optInt("type");
			title = jsonObject.optString("title");
			description = jsonObject.optString("description");
			published = jsonObject.optInt("published");
			playTime = jsonObject.optLong("playtime");

			picSize = jsonObject.optLong("picsize");

			JSONArray subItemArray = jsonObject.optJSONArray("keywords");
			if(subItemArray != null) {
				for(int i = 0; i < subItemArray.length(); i++) {
					keywords.add(subItemArray.optString(i));
				}
			}
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();

		obj.put("cmd", cmd);
		obj.put("token", token);
		obj.put("filename", filename);
		obj.put("type", type);
		obj.put("title", title);
		obj.put("description", description);
		obj.put("published", published);
		obj.put("picsize", picSize);
		obj.put("playtime", playTime);
		JSONArray itemJSONArray = new JSONArray();
		for(int i = 0; i < keywords.size(); i++)
		{
			String itemData = keywords.get(i);
			itemJSONArray.put(itemData);
		}
		obj.put("keywords", itemJSONArray);

		return obj;
	}
}
