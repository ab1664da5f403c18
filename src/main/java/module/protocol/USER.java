/*
 * Holds a user profile made of text fields and integer flags and counters. fromJson copies it from
 * a JSON object and toJson writes it back, using the field names as keys except for signature.
 * fromJson declares no checked exception because it only uses opt getters, while toJson may throw
 * JSONException.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class USER implements Serializable{
    public String username;
    public String nickname;
    public String signature;
    public String mobile;
    public int is_bind;
    public String avatar;
    public int share;
    public int upload;
    public int favor;
    public int gender;
    public String email;
    public int level;

    public void fromJson(JSONObject itemObject) {
        if(itemObject != null) {
            this.username = itemObject.optString("username");
            this.nickname = itemObject.optString("nickname");
            this.mobile = itemObject.optString("mobile");
            this.avatar = itemObject.optString("avatar");
            this.gender = itemObject.optInt("gender");
            this.is_bind = itemObject.optInt("is_bind");
            this.email = itemObject.optString("email");
            this.share = itemObject.optInt("share");
            this.upload = itemObject.optInt("upload");
            this.favor = itemObject.optInt("favor");
            this.level = itemObject.optInt("level");
            // signature maps to the JSON key autograph in both fromJson and toJson; for example,
            // {"autograph":"hi"} sets signature to hi.
            this.signature = itemObject.optString("autograph");
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("username", this.username);
        localItemObject.put("nickname", this.nickname);
        localItemObject.put("mobile", this.mobile);
        localItemObject.put("avatar", this.avatar);
        // Null string fields, such as an unset mobile, are dropped from the output because put
        // with null removes the key. Integer fields are always written, as 0 when never set.
        localItemObject.put("is_bind", this.is_bind);

        localItemObject.put("share", this.share);
        localItemObject.put("upload", this.upload);
        localItemObject.put("favor", this.favor);
        localItemObject.put("email", this.email);
        localItemObject.put("gender", this.gender);
        localItemObject.put("level", this.level);
        localItemObject.put("autograph", this.signature);
        return localItemObject;
    }
}
