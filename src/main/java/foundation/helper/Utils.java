/*
 * Small shared helpers: dp-to-pixel conversion by screen density, and flattening a JSON object
 * into a map of form parameters.
 */
package foundation.helper;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds non-negative results to the nearest pixel: 3dp at
        // density 1.5 gives 4.5 + 0.5, so 5px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The top-level keys of a request as form parameters; nested objects and arrays become their
     * JSON text.
     */
    public static Map<String, Object> transformJsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // JSON null entries are dropped, so {"a":1,"b":{"c":2},"d":null} yields a=1 and b as
            // the text {"c":2}.
            if (value == JSONObject.NULL) {
                continue;
            }
            map.put(key, value instanceof JSONObject || value instanceof org.json.JSONArray ? value.toString() : value);
        }
        return map;
    }
}
