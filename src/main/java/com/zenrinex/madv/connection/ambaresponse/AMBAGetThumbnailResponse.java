package com.zenrinex.madv.connection.ambaresponse;

import com.google.gson.annotations.Expose;
import com.zenrinex.madv.connection.AMBAResponse;

/**
 * Thumbnail reply. Size is exposed as the raw signed int, without unsigned mapping.
 */
public class AMBAGetThumbnailResponse extends AMBAResponse {

    @Expose
    public int size;            /* The thumbnail size in bytes */
    @Expose
    public String md5sum;       /* MD5 check sum */

}
