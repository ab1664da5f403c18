/*
 * Table row holding two integer counts, cam_mp4 and cam_jpg, stored against a serialID string.
 */
package com.zenrinex.madv.model;

import foundation.activeandroid.Model;
import foundation.activeandroid.annotation.Column;
import foundation.activeandroid.annotation.Table;

@Table(name = "ShootingQuantity")
public class MVShootingQuantity extends Model{

    /**
     * These key strings name the columns in the annotations below, so queries using them always
     * match the column names.
     */
    public static final String DB_KEY_SID = "serialID";
    public static final String DB_KEY_CAM_MP4 = "cam_mp4";
    public static final String DB_KEY_CAM_JPG = "cam_jpg";

    /**
     * The unique constraint allows at most one row per serialID value.
     */
    @Column(name = DB_KEY_SID, unique = true)
    public String serialID;

    @Column(name = DB_KEY_CAM_MP4)
    public int cam_mp4;

    @Column(name = DB_KEY_CAM_JPG)
    public int cam_jpg;
}
