/*
 * Request that carries a Wi-Fi SSID and password as @Expose fields; its replies are parsed as the
 * plain base AMBAResponse, with no extra fields.
 */
package com.zenrinex.madv.connection.ambarequest;

import com.google.gson.annotations.Expose;
import com.zenrinex.madv.connection.AMBARequest;
import com.zenrinex.madv.connection.AMBAResponse;

public class AMBASetWifiRequest extends AMBARequest {
    @Expose
    public String ssid;
    @Expose
    public String passwd;

    public AMBASetWifiRequest(ResponseListener responseListener) {
        super(responseListener, AMBAResponse.class);
    }
}
