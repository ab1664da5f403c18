/*
 * Reply carrying one integer update value, marked @Expose for Gson, with a getter, a setter and an
 * explicit no-argument constructor.
 */
package com.zenrinex.madv.connection.ambaresponse;

import com.google.gson.annotations.Expose;
import com.zenrinex.madv.connection.AMBAResponse;

public class AMBASetClientInfoResponse extends AMBAResponse {

    @Expose
    private int update;

    public AMBASetClientInfoResponse() {

    }

    public int getUpdate() {
        return update;
    }

    public void setUpdate(int update) {
        this.update = update;
    }
}
