/*
 * Reply carrying the camera sub mode and its parameter as @Expose fields that Gson fills from the
 * sub_mode and sub_mode_param keys; plain getters and setters expose both values.
 */
package com.zenrinex.madv.connection.ambaresponse;

import com.google.gson.annotations.Expose;
import com.zenrinex.madv.connection.AMBAResponse;

public class AMBASetCameraModeResponse extends AMBAResponse {
    @Expose
    private int sub_mode;    //camera sub mode
    @Expose
    private int sub_mode_param;  //camera sub mode parameter

    public int getSub_mode() {
        return sub_mode;
    }

    public void setSub_mode(int sub_mode) {
        this.sub_mode = sub_mode;
    }

    public int getSub_mode_param() {
        return sub_mode_param;
    }

    public void setSub_mode_param(int sub_mode_param) {
        this.sub_mode_param = sub_mode_param;
    }
}
