/*
 * Carries cmd, username and password for a login call and converts them to and from JSON under the
 * same key names. fromJson leaves the fields unchanged for a null object, and a missing key
 * becomes an empty string.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest implements Serializable {
    public String cmd;
    public String username;
    public String password;

    public LoginRequest(){}

    public void fromJson(JSONObject itemObject)throws JSONException{
        if(itemObject!=null){
            JSONArray itemArray=new JSONArray();
            this.cmd =itemObject.optString("cmd");
            this.username = itemObject.optString("username");
            this.password = itemObject.optString("password");
        }
    }
    public JSONObject toJson()throws JSONException{
        JSONObject itemObject=new JSONObject();
        JSONArray itemArray=new JSONArray();
        itemObject.put("cmd", cmd);
        itemObject.put("username", username);
        itemObject.put("password", password);
        return itemObject;
    }
}
