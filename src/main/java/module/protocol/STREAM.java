/*
 * Describes one video stream with string fields for frame rate, resolution, bitrate, codec and URL
 * plus a numeric file size, mapped to and from JSON.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class STREAM implements Serializable{

    /**
     * The file size uses the key video_size in both directions, unlike the other fields, whose
     * keys match their names.
     */
    private final String KEY_FILE_SIZE = "video_size";
    public String fps         ;
    public String resolution  ;
    public String bitrate     ;
    public String videocodec  ;
    public String fileurl     ;
    public long fileSize      ;


    public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			fps = jSONObject.optString("fps");
			resolution = jSONObject.optString("resolution");
			bitrate = jSONObject.optString("bitrate");
			videocodec = jSONObject.optString("videocodec");
			fileurl = jSONObject.optString("fileurl");
			// optLong yields 0 when video_size is missing, and the string fields fall back to
			// empty strings.
			fileSize = jSONObject.optLong(KEY_FILE_SIZE);
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("fps",fps);
		localItemObject.put("resolution",resolution);
		localItemObject.put("bitrate",bitrate);
		localItemObject.put("videocodec",videocodec);
		localItemObject.put("fileurl",fileurl);
        localItemObject.put(KEY_FILE_SIZE, fileSize);
		return localItemObject;
	}

}
