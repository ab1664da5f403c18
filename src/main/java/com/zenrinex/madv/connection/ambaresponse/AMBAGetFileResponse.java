package com.zenrinex.madv.connection.ambaresponse;

import com.google.gson.annotations.Expose;
import com.zenrinex.madv.connection.AMBAResponse;

public class AMBAGetFileResponse extends AMBAResponse {

    @Expose
    private int size;       /* The requested file size in bytes */
    @Expose
    private long rem_size;  /* Remaining data size of the file to be fetched */

    /**
     * A negative value is read as a wrapped unsigned 32-bit size, so -1 becomes 4294967295.
     */
    public long getRemSize() {
        return rem_size<0?(long)Math.pow(2,32)+rem_size:rem_size;
    }
    public long getSize() {
        return size<0?(long)Math.pow(2,32)+size:size;
    }
}
