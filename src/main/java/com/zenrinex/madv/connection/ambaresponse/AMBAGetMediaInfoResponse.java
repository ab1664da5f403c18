package com.zenrinex.madv.connection.ambaresponse;

import com.google.gson.annotations.Expose;
import com.zenrinex.madv.connection.AMBAResponse;

public class AMBAGetMediaInfoResponse  extends AMBAResponse {

    @Expose
    private long size;          /* The size of the media data in bytes */
    @Expose
    private int res_id;         /* Resolution ID */
    @Expose
    public int duration;        /* Duration of the media */
    @Expose
    public int scene_type = 0;  /* Scene type */
    @Expose
    public String gyro;
    /**
     * A negative size is mapped into the unsigned 32-bit range, so -2 becomes 4294967294.
     * Non-negative values pass through unchanged.
     */
    public long getSize() {
        return size<0?(long)Math.pow(2,32)+size:size;
    }
    public int getVideoCaptureResolution() {
        return res_id;
    }
}
