/*
 * Holds the result code of a favor call. fromJson reads rval as 0 when the key is missing and
 * changes nothing for a null object; toJson writes rval back under the same key.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavorResponse implements Serializable {
    public int rval;

    public FavorResponse(){}

    public void fromJson(JSONObject itemObject)throws JSONException{
        if(itemObject!=null){
            JSONArray itemArray=new JSONArray();
            this.rval = itemObject.optInt("rval");
        }
    }
    public JSONObject toJson()throws JSONException{
        JSONObject itemObject=new JSONObject();
        JSONArray itemArray=new JSONArray();
        itemObject.put("rval", rval);
        return itemObject;
    }
}
