/*
 * Defines app-wide constants: storage directories derived from one root path that is resolved once
 * when the class initializes, file name prefixes and suffixes, and the runtime permission list.
 */
package com.priberio.media;

import android.Manifest;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class SystemDef {
    /*---------- common def start ----------*/
    /* storage path */
    public static final String ROOT_PATH              = checkInternalMemoryPath();
    public static final String DCIM_PATH              = ROOT_PATH + "/DCIM/";

    // 测试时，存放的JPEG或者YUV路径
    public static final String SAVE_FILE_PATH           = DCIM_PATH + "/Test/";
    public static final String SAVE_YUVFILE_PATH        = DCIM_PATH + "/YUV/";
    /**
     * With the default root this resolves to "/storage/emulated/0/AutoDump/", and the log folder
     * nests inside it.
     */
    public static final String AUTO_DUMP_PATH           = ROOT_PATH + "/AutoDump/";
    public static final String AUTO_DUMP_LOG_PATH       = ROOT_PATH + "/AutoDump/Log/";

    // 存放升级固件路径
    public static final String TEST_FW_FILE_PATH = ROOT_PATH + "/TestFw/";

    /* file format tail */
    public static final String IMAGE_FILE_FORMAT_TAIL = ".jpg";
    public static final String VIDEO_FILE_FORMAT_TAIL = ".h264";

    /* filename head */
    public static final String TEST_CAPTURE_PICTURE_HEAD   = "TestCapture_";
    public static final String TEST_CAPTURE_THUMBNAIL_HEAD = "TestCapture_Thumbnail_";
    public static final String TEST_LIVEVIEW_FILE_HEAD     = "TestLV_";

    /* Android Permission */
    public static final String[] REQUESTED_PERMISSION_LIST = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.INTERNET,
    };
    /*---------- common def end ----------*/

    /**
     * 检查内部存储路径
     *
     * @return internal storage root path
     */
    private static String checkInternalMemoryPath() {
        String szInternalPath;
        File pFile = new File("/storage/emulated/0");
        String pszFiles[];
        // The fixed emulated-storage path is preferred, and the fallback runs only when it is
        // absent.
        if (pFile.exists()) {
            szInternalPath = "/storage/emulated/0";
        } else {
            // list() returns null if "/storage" is missing or unreadable, hence the null check;
            // the listing is only logged for diagnosis.
            pszFiles = new File("/storage").list();
            Log.e("SystemDef", "Can't find internal path, exist path as following:");
            if (pszFiles != null) {
                for (int i = 0; i < pszFiles.length; i++) {
                    Log.e("SystemDef", "[" + i + "]" + pszFiles[i]);
                }
            }
            // The root has no trailing slash, so the "/..." suffixes above join cleanly.
            szInternalPath = Environment.getExternalStorageDirectory().getPath();
        }
        return szInternalPath;
    }
}
