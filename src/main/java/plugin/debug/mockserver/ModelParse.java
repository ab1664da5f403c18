/*
 * Builds sample JSON objects from a protocol's model descriptions. Fields are copied, nested or
 * resolved by reference. A string "{Name}" pulls in another model, building it from the original
 * section and caching it in modelMap if needed. A string "<Name>" takes an enum's sample value
 * from enumMap. Arrays are filled with five copies of a sample element. ControllerParse reuses
 * parseModel for response bodies, so models and responses share one cache.
 */
package plugin.debug.mockserver;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelParse {
	public static final String NUMBER_TAG = "number";
    public static final String STRING_TAG = "string";

	public static void parseProtocol(JSONObject protocolObject, Map<String, JSONObject> modelMap, Map<String, Object> enumMap) throws IOException, JSONException {
		Iterator<String> keys = protocolObject.keys();

		while(keys.hasNext()) {
			String key = keys.next();
			// Every value in the model section must be a JSON object, or this cast throws and the
			// calling file stops loading.
			JSONObject item = (JSONObject) protocolObject.get(key);

			// The model section itself is passed as the original object, so "{Name}" references
			// can be resolved against sibling models that are not yet cached.
			JSONObject modelJsonObject = parseModel(protocolObject, item,  modelMap, enumMap);

			modelMap.put(key, modelJsonObject);
		}
	}

	/**
	 * Walks every field of protocolObject and writes a sample value for it under its cleaned name.
	 * References to other models are resolved from modelMap first and otherwise from
	 * orignalObject.
	 */
	public static JSONObject parseModel(JSONObject orignalObject, JSONObject protocolObject, Map<String, JSONObject> modelMap, Map<String, Object> enumMap) throws IOException, JSONException {
		JSONObject modelJsonObject = new JSONObject();

		Iterator<String> keys = protocolObject.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			Object item = protocolObject.get(key);
			String key_raw_name = key;

            // Every "! " sequence is removed, so a key written as "! name" is stored as "name".
            if(key_raw_name.startsWith("! ")){
                key_raw_name = key_raw_name.replaceAll("! ", "");
            }

			// Nested objects are expanded recursively, with the same original object and maps.
			if (item.getClass() == JSONObject.class) {
				JSONObject result = parseModel(orignalObject, (JSONObject) item,  modelMap, enumMap);
				if (result != null) {
					modelJsonObject.put(key_raw_name, result);
				}
			}else if (item.getClass() == String.class) {
				String item1 = ((String) item).trim();
				// For "{User}", the braces are stripped to give "User". A cached model is reused;
				// otherwise it is built from orignalObject, cached, and then used.
				if(item1.startsWith("{") && item1.endsWith("}")) {
				    String className = new String(item1);
                    className = className.trim();
					className = className.replace("{", "");
					className = className.replace("}", "");
					JSONObject itemObject = modelMap.get(className);
					if (itemObject != null) {
                        modelJsonObject.put(key_raw_name, itemObject);
                    }else{
                        JSONObject jsonObject = orignalObject.optJSONObject(className);
                        JSONObject result = parseModel(orignalObject, jsonObject, modelMap, enumMap);
                        modelMap.put(className, result);
                        modelJsonObject.put(key_raw_name, result);
                    }

				}else if(item1.startsWith("<") && item1.endsWith(">")){
					String className = new String(item1);
					className = className.trim();
					className = className.replace("<", "");
					className = className.replace(">", "");
					if(enumMap.containsKey(className)) {
						Object itemObject = enumMap.get(className);
						if (itemObject != null) {
							modelJsonObject.put(key_raw_name, itemObject);
						}
					}
					else{
                        JSONObject jsonObject = orignalObject.optJSONObject(className);
						if(jsonObject != null) {
                            JSONObject result = parseModel(orignalObject, jsonObject, modelMap, enumMap);
                            modelMap.put(className, result);
                        }
					}
				}else {
				    // Any other string is kept as its trimmed literal sample value.
				    modelJsonObject.put(key_raw_name, item1);
                }
			}else if (item.getClass() == Integer.class) {
				modelJsonObject.put(key_raw_name, item);
			}else if (item.getClass() == Double.class) {
                modelJsonObject.put(key_raw_name, item);
            }
            else if (item.getClass() == Float.class) {
                modelJsonObject.put(key_raw_name, item);
            }else if (item.getClass() == Boolean.class) {
				modelJsonObject.put(key_raw_name, item);
			}else if(item.getClass() == JSONArray.class){
				JSONArray itemJSONArray = (JSONArray) item;
				// An empty array is left out. Otherwise only the first element decides what the
				// five generated elements are.
				if(itemJSONArray.length() > 0){
					Object subItem = itemJSONArray.opt(0);
					JSONArray itemArray = new JSONArray();
					if(subItem.getClass() == String.class){
						// For ["{Item}"], the brackets and braces are stripped to "Item", and the
						// array gets five entries. The model is built on the first pass if it is
						// not cached, and each later pass reuses the cached object.
						if(((String) subItem).startsWith("{")){
						    subItem = ((String) subItem);
							String className = new String((String)subItem);
							className = className.replace("[", "");
							className = className.replace("]", "").trim();

							className = className.replace("{", "");
							className = className.replace("}", "");
							for(int i = 0; i < 5; i++) {
								JSONObject subItemObject = modelMap.get(className);
								if (subItemObject != null) {
									itemArray.put(subItemObject);
								}else{
								    JSONObject jsonObject = orignalObject.optJSONObject(className);
                                    JSONObject result = parseModel(orignalObject, jsonObject, modelMap, enumMap);
                                    modelMap.put(className, result);
                                    itemArray.put(result);
                                }
							}
						}else{
							// A plain string element is repeated five times.
							for(int i =0; i < 5; i++) {
								itemArray.put(subItem);
							}
						}
					}else if(subItem.getClass() == Integer.class){
						for(int i =0; i < 5; i++) {
							itemArray.put(subItem);
						}
					}

					modelJsonObject.put(key_raw_name, itemArray);
				}
			}
		}




		return modelJsonObject;
	}

}
