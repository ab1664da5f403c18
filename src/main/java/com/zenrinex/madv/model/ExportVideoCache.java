/*
 * Table row mapping a source video path and an integer export type to the path of a cached export.
 */
package com.zenrinex.madv.model;

import foundation.activeandroid.Model;
import foundation.activeandroid.annotation.Column;
import foundation.activeandroid.annotation.Table;

@Table(name = "ExportVideoCache")
public class ExportVideoCache extends Model {
    /**
     * These constants repeat the column names below so queries can refer to those columns;
     * VideoCachePath has no such constant.
     */
    public static final String SRC_PATH = "VideoSrcPath";
    public static final String EXPORT_TYPE = "ExportType";

    @Column(name = "VideoSrcPath")
    public String videoSrcPath;

    @Column(name = "ExportType")
    public int exportType;


    @Column(name = "VideoCachePath")
    public String videoCachePath;

}
