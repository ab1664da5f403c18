/*
 * Turns each POST or GET entry of a protocol's controller section into a sample response, keyed by
 * the entry's path. Every response body is built by ModelParse.parseModel, which reads the enum
 * and model maps filled in earlier.
 */
package plugin.debug.mockserver;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ControllerParse {

	public static void parseProtocol(JSONObject protocolObject, Map<String, Object> enumMap,
									 Map<String, JSONObject> modelMap, Map<String, JSONObject> controlMap) throws IOException, JSONException {
		Iterator<String> keys = protocolObject.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			JSONObject item = protocolObject.optJSONObject(key);
			// Keys that start with neither POST nor GET are skipped, as are entries with no
			// response object.
			if(!key.startsWith("POST") && !key.startsWith("GET")) {
				continue;
			}

			JSONObject responseJson = item.optJSONObject("response");
			if(responseJson != null){
				JSONObject resultObject = ModelParse.parseModel(protocolObject, responseJson, modelMap, enumMap);
				// Every POST and GET is removed and the rest is trimmed, so "POST /user/login" is
				// stored under "/user/login".
				String keyRawName = new String(key).replaceAll("POST","").replaceAll("GET", "").trim();
				controlMap.put(keyRawName, resultObject);
			}
		}
	}

}
