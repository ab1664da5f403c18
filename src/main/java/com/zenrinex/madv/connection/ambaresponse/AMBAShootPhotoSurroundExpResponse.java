/*
 * Reply holding the surround exposure time as the integer sur_exp, marked @Expose for Gson and
 * reached through a plain getter and setter.
 */
package com.zenrinex.madv.connection.ambaresponse;

import com.google.gson.annotations.Expose;
import com.zenrinex.madv.connection.AMBAResponse;

public class AMBAShootPhotoSurroundExpResponse extends AMBAResponse {
    @Expose
    private int sur_exp;    //the exposure time of surround exposure

    public int getSur_exp() {
        return sur_exp;
    }

    public void setSur_exp(int sur_exp) {
        this.sur_exp = sur_exp;
    }
}
