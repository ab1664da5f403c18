/*
 * Holds the integer rval returned after an upload report. fromJson reads it, defaulting to 0 when
 * absent, and toJson writes it back under the same key.
 */
package module.protocol;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadReportResponse implements Serializable {
    public int rval;

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            this.rval = itemObject.optInt("rval");
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();

        localItemObject.put("rval", this.rval);

        return localItemObject;
    }
}
