/*
 * Carries cmd, type and token for a filename request and converts them to and from JSON with
 * identical key names. fromJson on null leaves the fields unchanged, and a missing key gives an
 * empty string or 0.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilenameRequest implements Serializable {
    public String cmd;
    public int type;
    public String token;

    public FilenameRequest(){}

    public void fromJson(JSONObject itemObject)throws JSONException{
        if(itemObject!=null){
            JSONArray itemArray=new JSONArray();
            this.cmd =itemObject.optString("cmd");
            this.type = itemObject.optInt("type");
            this.token = itemObject.optString("token");
        }
    }
    public JSONObject toJson()throws JSONException{
        JSONObject itemObject=new JSONObject();
        JSONArray itemArray=new JSONArray();
        itemObject.put("cmd", cmd);
        itemObject.put("type", type);
        itemObject.put("token", token);
        return itemObject;
    }
}
