/*
 * Holds the reply to a filename request: an integer result code plus names, a region, a bucket,
 * URLs and keys for a media file and its thumbnail. fromJson copies each key into the field of the
 * same name, and toJson writes each field back under that key, so the two directions match. A
 * missing string key becomes an empty string, and a missing rval becomes 0.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilenameResponse implements Serializable {
    public int rval;
    public String filename;
    public String region;
    public String filename_media;
    public String filename_thumbnail;
    public String bucket;
    public String url;
    /**
     * mac_key and access_token are plain public fields, and toJson writes them out along with
     * everything else.
     */
    public String mac_key;
    public String access_token;
    public String thumbnail;
    public String shareurl;

    public FilenameResponse(){}

    public void fromJson(JSONObject itemObject)throws JSONException{
        if(itemObject!=null){
            JSONArray itemArray=new JSONArray();
            this.rval = itemObject.optInt("rval");
            this.filename = itemObject.optString("filename");
            this.region = itemObject.optString("region");
            this.filename_media = itemObject.optString("filename_media");
            this.filename_thumbnail = itemObject.optString("filename_thumbnail");
            this.bucket = itemObject.optString("bucket");
            this.url = itemObject.optString("url");
            this.mac_key = itemObject.optString("mac_key");
            this.access_token = itemObject.optString("access_token");
            this.thumbnail = itemObject.optString("thumbnail");
            this.shareurl = itemObject.optString("shareurl");
        }
    }
    /**
     * A field that is still null is given to put, which in org.json removes the key instead of
     * storing a null, so that key is absent from the result.
     */
    public JSONObject toJson()throws JSONException{
        JSONObject itemObject=new JSONObject();
        JSONArray itemArray=new JSONArray();
        itemObject.put("rval", rval);
        itemObject.put("filename", filename);
        itemObject.put("region", region);
        itemObject.put("filename_media", filename_media);
        itemObject.put("filename_thumbnail", filename_thumbnail);
        itemObject.put("bucket", bucket);
        itemObject.put("url", url);
        itemObject.put("mac_key", mac_key);
        itemObject.put("access_token", access_token);
        itemObject.put("thumbnail", thumbnail);
        itemObject.put("shareurl", shareurl);
        return itemObject;
    }
}
