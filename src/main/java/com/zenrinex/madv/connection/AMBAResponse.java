package com.zenrinex.madv.connection;

import com.google.gson.annotations.Expose;

/**
 * One JSON object from the camera: the reply to a request (same msg_id) or, with msg_id
 * AMBARequest.MSG_NOTIFICATION, a notification whose type names what happened. param is whatever
 * JSON the camera put there: a number, a string, or a map for an object.
 */
public class AMBAResponse {

    @Expose
    public int rval;
    @Expose
    public int msg_id;
    @Expose
    public String type;
    @Expose
    public Object param;

    public AMBAResponse() {
    }

    /**
     * param as an int, for replies whose param is a number (Gson reads JSON numbers as Double).
     */
    public int paramInt() {
        if (param instanceof Number) {
            return ((Number) param).intValue();
        }
        if (param instanceof String) {
            try {
                return Integer.parseInt((String) param);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
