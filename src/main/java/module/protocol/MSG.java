/*
 * Holds a message's content, url, id and title and converts them to and from JSON with matching
 * key names. It is the payload nested under msg in MESSEGE_LIST. fromJson leaves the fields
 * unchanged for a null object and gives an empty string for each missing key.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSG implements Serializable{
    public String content;
    public String url;
    public String id;
    public String title;

    public MSG(){}

    public void fromJson(JSONObject itemObject)throws JSONException{
        if(itemObject!=null){
            JSONArray itemArray=new JSONArray();
            this.content =itemObject.optString("content");
            this.url = itemObject.optString("url");
            this.id = itemObject.optString("id");
            this.title = itemObject.optString("title");
        }
    }
    public JSONObject toJson()throws JSONException{
        JSONObject itemObject=new JSONObject();
        JSONArray itemArray=new JSONArray();
        itemObject.put("content", content);
        itemObject.put("url", url);
        itemObject.put("id", id);
        itemObject.put("title", title);
        return itemObject;
    }
}
