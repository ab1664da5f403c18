/*
 * Wraps one message with its send time and converts both to and from JSON, handing the nested msg
 * object to MSG.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MESSEGE_LIST implements Serializable{
    public String sendtime;
    public MSG msg;

    public MESSEGE_LIST(){}

    public void fromJson(JSONObject itemObject)throws JSONException{
        if(itemObject!=null){
            this.sendtime =itemObject.optString("sendtime");
            // A new MSG is created even when msg is absent; MSG.fromJson ignores null, so this.msg
            // then ends up non-null with null fields.
            MSG msg=new MSG();
            JSONObject json_msg=itemObject.optJSONObject("msg");
            msg.fromJson(json_msg);
            this.msg =msg;
        }
    }
    public JSONObject toJson()throws JSONException{
        JSONObject itemObject=new JSONObject();
        itemObject.put("sendtime", sendtime);
        // When msg is null the key is left out instead of written empty.
        if(msg!=null) {
            JSONObject json_msg=msg.toJson();
            itemObject.put("msg",json_msg);
        }
        return itemObject;
    }
}
