/*
 * Holds shared constants: video frame sizes and resolution strings, FOV limits, codec names,
 * player bar timings and a set of fixed debug switches.
 */
package com.zenrinex.madv.common;

public class Const {

    /**
     * Every frame size here is 2:1, width twice the height (e.g. 1920x960), and each _1 pair holds
     * the same values as its base pair.
     */
    public static final int VIDEO_720_WIDTH = 1920;
    public static final int VIDEO_720_HEIGHT = 960;

    public static final int VIDEO_720_WIDTH_1 = 1920;
    public static final int VIDEO_720_HEIGHT_1 = 960;

    /**
     * ExportHelper.getExportWH caps exports under a 720 limit to this 1440x720 size, the same
     * figures as VIDEO_RESOLUTION_FLUENT.
     */
    public static final int VIDEO_720_STAND_WIDTH = 1440;
    public static final int VIDEO_720_STAND_HEIGHT = 720;

    public static final int VIDEO_1080_WIDTH = 2304;
    public static final int VIDEO_1080_HEIGHT = 1152;

    public static final int VIDEO_1080_WIDTH_1 = 2304;
    public static final int VIDEO_1080_HEIGHT_1 = 1152;

    public static final int VIDEO_4K_WIDTH = 3456;
    public static final int VIDEO_4K_HEIGHT = 1728;

    public static final int VIDEO_4K_WIDTH_1 = 3456;
    public static final int VIDEO_4K_HEIGHT_1 = 1728;


    /**
     * The cap that ExportHelper.getExportWH applies under a 1080 limit is 1920x960, the same
     * values as VIDEO_720_WIDTH and VIDEO_720_HEIGHT, not the 2304x1152 VIDEO_1080 size.
     */
    public static final int VIDEO_1080_STAND_WIDTH = 1920;
    public static final int VIDEO_1080_STAND_HEIGHT = 960;


    // 最小的陀螺仪显示区
    public static final int MIN_GYRO_LINE_LENGTH = 17;

    /**
     * MIN_FOV and MAX_FOV give a 30 to 100 range and INIT_FOV starts at its top, while the planet
     * and stereographic maxima reach above it to 155 and 180.
     */
    public static final int MIN_FOV = 30;
    public static final int MAX_FOV = 100;
    public static final int MAX_FOV_PLANET = 155;

    public static final int MAX_FOV_STEREOGRAPHIC = 180;

    public static final int INIT_FOV = 100;

    public static final String DefaultPassword = "12345678";


    /**
     * either use savePath +".tmp" to download and then replace after download successfully or just
     * download to savePath directly.
     */
    public static final boolean DownloadingWriteTmpFileFirst = true;
    /**
     * All debug switches are compile-time constants set to false, so code guarded by them is fixed
     * when the app is built.
     */
    public static final boolean DebugFilters = false;
    public static final boolean DebugDisableMD5Check = false;
    public static final int PLAYER_BAR_AUTO_HIDE_CHECK_DURATION = 1000;
    public static final int PLAYER_BAR_AUTO_HIDE_DELAY_SHORT = 3000;
    public static final int PLAYER_BAR_AUTO_HIDE_DELAY_LONG = 3000;
    public static final String CallbackLogTag = "QD:Callback";
    public static final int VIDEO_UPLOAD_MAX_DURATION = 300999;

    /**
     * These strings match the frame sizes above: 1440x720 is the 720 standard size, 2304x1152 the
     * 1080 size and 3456x1728 the 4K size. The _1 set below is another 2:1 series.
     */
    public static final String VIDEO_RESOLUTION_FLUENT = "1440x720";
    public static final String VIDEO_RESOLUTION_HIGH = "2304x1152";
    public static final String VIDEO_RESOLUTION_SUPER_HIGH = "3456x1728";

    public static final String VIDEO_RESOLUTION_FLUENT_1 = "736x368";
    public static final String VIDEO_RESOLUTION_HIGH_1 = "1920x960";
    public static final String VIDEO_RESOLUTION_SUPER_HIGH_1 = "3840x1920";
    /**
     * The H264 and H265 pairs spell each codec two ways: as encoder names in this pair and as MIME
     * type strings in the next.
     */
    public static final String VIDEO_CODEC_H264 = "libx264";
    public static final String VIDEO_CODEC_H265 = "libx265";
    public static final String VIDEO_CODEC_TYPE_H264 = "video/avc"; // H.264 Advanced Video
    public static final String VIDEO_CODEC_TYPE_H265 = "video/hevc"; // H.265 HEVC

    public static final boolean DebugProfileDownloadingSpeed = false;
    public static final boolean DebugDisableDownloadInChunk = false;
    public static final boolean DebugHideCrystalMode = false;
    public static final boolean DebugPlainRendering = false;
    public static final boolean DebugDisableSaveFileChunk = false;
    public static final boolean IMPORT_COPIES = false;
    public static final boolean PANO_SOUND_ON = true;


}
