/*
 * Reply whose listing field Gson fills as a list of string-keyed maps.
 */
package com.zenrinex.madv.connection.ambaresponse;

import com.google.gson.annotations.Expose;
import com.zenrinex.madv.connection.AMBAResponse;

import java.util.List;
import java.util.Map;

public class AMBAListResponse extends AMBAResponse {
    @Expose
    public List<Map<String,String>> listing;

}
