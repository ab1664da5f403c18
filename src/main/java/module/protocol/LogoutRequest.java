/*
 * Carries cmd and token for a logout call and converts them to and from JSON under the same keys.
 * A null object leaves the fields unchanged, and a missing key becomes an empty string.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoutRequest implements Serializable {
    public String cmd;
    public String token;

    public LogoutRequest(){}

    public void fromJson(JSONObject itemObject)throws JSONException{
        if(itemObject!=null){
            JSONArray itemArray=new JSONArray();
            this.cmd =itemObject.optString("cmd");
            this.token = itemObject.optString("token");
        }
    }
    public JSONObject toJson()throws JSONException{
        JSONObject itemObject=new JSONObject();
        JSONArray itemArray=new JSONArray();
        itemObject.put("cmd", cmd);
        itemObject.put("token", token);
        return itemObject;
    }
}
