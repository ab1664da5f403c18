/*
 * Builds the JSON body of a list query from cmd and sys. It also adds fixed and device-derived
 * fields that fromJson does not read back.
 */
package module.protocol;

import bootstrap.appContainer.ElephantApp;

import foundation.helper.SystemInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SysMsgListRequest implements Serializable {
    public String cmd;
    public int sys;

    public void fromJson(JSONObject itemObject) throws JSONException {
        if(itemObject != null) {
            this.cmd = itemObject.optString("cmd");

            this.sys = itemObject.optInt("sys");
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("cmd", this.cmd);
        localItemObject.put("sys", this.sys);
        localItemObject.put("app_location", "local");
        // The IMEI, hardware_version_code and SID values are fetched from SystemInfo and the
        // ElephantApp instance each time toJson runs, so the body reflects the device at the
        // moment of the call.
        localItemObject.put("IMEI", SystemInfo.getPhoneSerialID());
        localItemObject.put("hardware_version_code", SystemInfo.getCameraVersionName(ElephantApp.getInstance()));
        localItemObject.put("SID", SystemInfo.getCameraSerialID(ElephantApp.getInstance()));

        return localItemObject;
    }
}
