/*
 * Request that carries a file offset as a string and a fetch size in bytes, both marked @Expose
 * for Gson; its replies are parsed as AMBAGetFileResponse.
 */
package com.zenrinex.madv.connection.ambarequest;

import com.google.gson.annotations.Expose;
import com.zenrinex.madv.connection.AMBARequest;
import com.zenrinex.madv.connection.ambaresponse.AMBAGetFileResponse;

public class AMBAGetFileRequest extends AMBARequest {

    @Expose
    public String offset;
    @Expose
    public long fetch_size;

    public AMBAGetFileRequest(ResponseListener responseListener) {
        super(responseListener, AMBAGetFileResponse.class);
    }

}
