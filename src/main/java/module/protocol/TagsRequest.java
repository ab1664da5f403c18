/*
 * Builds only the outgoing JSON for a tag query and has no fromJson. type starts at -1 and is sent
 * as -1 unless it is set.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TagsRequest implements Serializable {
    public String cmd;
    public int type = -1;

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("cmd", this.cmd);
        localItemObject.put("type", this.type);

        return localItemObject;
    }
}
