/*
 * Carries a feedback message as JSON. fromJson reads cmd, version, avenues, question and email.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackRequest implements Serializable{
    public String cmd;
    public int version;
    public int avenues;
    public String question;
    public String email;

    public FeedbackRequest(){}

    public void fromJson(JSONObject itemObject)throws JSONException{
        if(itemObject!=null){
            JSONArray itemArray=new JSONArray();
            this.cmd =itemObject.optString("cmd");
            this.version = itemObject.optInt("version");
            this.avenues = itemObject.optInt("avenues");
            this.question = itemObject.optString("question");
            this.email = itemObject.optString("email");
        }
    }
    /**
     * Writes only cmd, question and email, so values set in version and avenues do not appear in
     * the JSON built here.
     */
    public JSONObject toJson()throws JSONException{
        JSONObject itemObject=new JSONObject();
        itemObject.put("cmd", cmd);
        itemObject.put("question", question);
        itemObject.put("email", email);
        return itemObject;
    }
}
