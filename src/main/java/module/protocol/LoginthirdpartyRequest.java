/*
 * Builds the JSON body for a login through an outside account vendor. The conversion goes one way
 * only: the fields are set one by one, and toJson then serializes them, including the gender
 * integer and the optional favor and share lists.
 */
package module.protocol;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uikit.component.Util;

public class LoginthirdpartyRequest implements Serializable {
    public String cmd;
    public String userid;
    public String password;
    public String email;
    public String vendor;
    public String token;
    public String avatar;
    public int gender;
    public String nickname;
    public List<String> favorList;
    public List<String> shareList;

    public JSONObject toJson() throws JSONException {
        JSONObject itemObject = new JSONObject();
        itemObject.put("cmd", cmd);
        itemObject.put("userid", userid);
        itemObject.put("password", password);
        itemObject.put("email", email);
        itemObject.put("vendor", vendor);
        itemObject.put("token", token);
        itemObject.put("avatar", avatar);
        itemObject.put("gender", gender);
        itemObject.put("nickname", nickname);
        // Each list is embedded as the text of a JSON array rather than as a nested array, so
        // favorList ["a","b"] becomes the string value ["a","b"]. The key is left out unless
        // Util.isNotEmpty accepts the list.
        if (Util.isNotEmpty(favorList))
            itemObject.put("favor_list", new JSONArray(favorList).toString());
        if (Util.isNotEmpty(shareList))
            itemObject.put("share_list", new JSONArray(shareList).toString());
        return itemObject;
    }
}
