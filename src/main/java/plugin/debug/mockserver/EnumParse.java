/*
 * Fills a shared map with one sample value for each enum in a protocol's enum section, so models
 * can later swap a "<Name>" reference for a concrete value.
 */
package plugin.debug.mockserver;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EnumParse {

	public static void parseProtocol(JSONObject protocolObject, Map<String, Object> enumMap) throws IOException, JSONException {
		Iterator<String> keys = protocolObject.keys();

		while(keys.hasNext()) {
			String key = keys.next();
			Object item = protocolObject.get(key);

			// Only values that are JSON objects count as enums; numbers, strings and arrays at
			// this level are ignored.
			if (item.getClass() == JSONObject.class) {
				praseEnum((JSONObject) item, key, enumMap);
			}
		}
	}

	public static void praseEnum(JSONObject protocolObject, String keyName, Map<String, Object> enumMap) throws IOException, JSONException {
		Iterator<String> keys = protocolObject.keys();

		// A null or empty enum name, or an enum with no entries, adds nothing. Both the first
		// entry's key and the enum name map to that entry's value, so a later enum that reuses
		// either key overwrites it.
		if(keyName != null && keyName.length() > 0) {
			if(keys.hasNext()) {
				// the first entry of the enum serves as its mock value
				String key = keys.next();
				Object item = protocolObject.get(key);
				enumMap.put(key, item);
				enumMap.put(keyName, item);
			}
		}
	}

}
