/*
 * Reads SSID and MAC from the inherited param, cast to a string map; a key missing from that map
 * gives null.
 */
package com.zenrinex.madv.connection.ambaresponse;

import com.zenrinex.madv.connection.AMBAResponse;

import java.util.Map;

public class AMBAGetWiFiStatusResponse extends AMBAResponse {

    @SuppressWarnings("unchecked")
    public String SSID() {
        return ((Map<String, String>) param).get("SSID");
    }
    @SuppressWarnings("unchecked")
    public String MAC() {
        return ((Map<String, String>) param).get("MAC");
    }
}
