/*
 * Carries the parameters of a favor call and converts them to and from JSON. filename is a list,
 * so one request can name several items; it is sent as a JSON array of strings. action is an
 * integer passed through unchanged.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavorRequest implements Serializable {
    public String cmd;
    public String token;
    public ArrayList<String> filename = new ArrayList<>();
    public String username;
    public int action;

    public FavorRequest(){}

    public void fromJson(JSONObject itemObject)throws JSONException{
        if(itemObject!=null){
            JSONArray itemArray=new JSONArray();
            this.cmd =itemObject.optString("cmd");
            this.token = itemObject.optString("token");
            // A missing or non-array filename key leaves the list untouched. Names are appended
            // rather than replacing the list, so a reused object keeps the names it already had.
            JSONArray subItemArray=itemObject.optJSONArray("filename");
            if(subItemArray!=null){
                for(int j=0;j<subItemArray.length();j++){
                    this.filename.add(subItemArray.optString(j));
                }
            }
            this.username = itemObject.optString("username");
            this.action = itemObject.optInt("action");
        }
    }
    public JSONObject toJson()throws JSONException{
        JSONObject itemObject=new JSONObject();
        JSONArray itemArray=new JSONArray();
        itemObject.put("cmd", cmd);
        itemObject.put("token", token);
        JSONArray subItemArray=new JSONArray();
        for(int i=0;i<filename.size();i++){
            String subItem=filename.get(i);
            subItemArray.put(subItem);
        }
        itemObject.put("filename",subItemArray);
        itemObject.put("username", username);
        itemObject.put("action", action);
        return itemObject;
    }
}
