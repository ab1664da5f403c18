/*
 * Reply to cancelling a transfer, reporting the transferred byte count through getBytesSent;
 * getMD5 always returns the fixed text "N/A".
 */
package com.zenrinex.madv.connection.ambaresponse;

import com.google.gson.annotations.Expose;
import com.zenrinex.madv.connection.AMBAResponse;

public class AMBACancelFileTransferResponse extends AMBAResponse {
    @Expose
    protected int transferred_size;

    public String getMD5() {
        return "N/A";
    }

    public int getBytesSent() {
        return transferred_size;
    }
}
