/*
 * Table row caching SD card identity fields (sdMid, sdOid, sdPnm, sdName) together with an integer
 * updateTime.
 */
package com.zenrinex.madv.model;

import foundation.activeandroid.Model;
import foundation.activeandroid.annotation.Column;
import foundation.activeandroid.annotation.Table;

@Table(name = "SDCardWhiteListCache")
public class SDCardWhiteListCache extends Model {

    /**
     * These constants repeat four of the five column names for use in queries.
     */
    public static final String UPDATE_TIME = "updateTime";
    public static final String SD_MID = "sdMid";
    public static final String SD_OID = "sdOid";
    public static final String SD_PNM = "sdPnm";

    @Column(name = "updateTime")
    public int updateTime;

    /**
     * sdName is the only column without a matching name constant above.
     */
    @Column(name = "sdName")
    public String sdName;

    /**
     * sdMid and sdOid are stored as integers while sdPnm is a string.
     */
    @Column(name = "sdMid")
    public int sdMid;

    @Column(name = "sdOid")
    public int sdOid;

    @Column(name = "sdPnm")
    public String sdPnm;
}
