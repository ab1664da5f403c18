/*
 * Declares a Model subclass whose toJson and fromJson both return null without reading or building
 * any JSON.
 */
package plugin.debug.model;

import foundation.activeandroid.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageModel extends Model {

	public JSONObject toJson() throws JSONException {
		return null;
	}

	public static MessageModel fromJson(JSONObject jsonObject) throws JSONException{
		return null;
	}
}
