/*
 * Builds paths under the app's storage area and declares native file helpers. Every path getter
 * starts from getFilesDirectory and then appends its own suffix, so all three agree on the same
 * base directory.
 */
package com.zenrinex.madv.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {
    private static final String FILES_RES      = "res";
    private static final String FILES_TEMP_LUT = "tempLut";

    private static String getFilesDirectory(Context context) {
        // boolean support external storage or not
        boolean bSupportSD = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        boolean bRemoveable = Environment.isExternalStorageRemovable();
        File lExternalFilesDir = context.getExternalFilesDir(null);
        String lRet = null;

        // External storage is used when it is mounted or is built in (not removable), and only if
        // getExternalFilesDir returned a directory. For example, an unmounted removable card gives
        // the internal files directory.
        if ((bSupportSD || !bRemoveable) && (lExternalFilesDir != null)) {
            // use external files directory
            lRet = lExternalFilesDir.getPath();
        } else {
            // use internal files directory
            lRet = context.getFilesDir().getPath();
        }

        return lRet;
    }

    /**
     * @param context
     * @return Directory for Resources, end with File.separator
     */
    public static String getResDirEndWithSeparator(Context context) {
        String lRet = getFilesDirectory(context);
        // The result ends with a separator, e.g. base + "/res/", so callers can append file names
        // directly.
        lRet = lRet + File.separator + FILES_RES + File.separator;

        return lRet;
    }

    public static String getLutDirEndWithSeparator(Context context) {
        String lRet = getFilesDirectory(context);
        // The LUT directory is the base directory itself plus a trailing separator, unlike
        // getTempLutDir, which adds tempLut and no trailing separator.
        lRet += File.separator;

        return lRet;
    }

    public static String getTempLutDir(Context context) {
        String lRet = getFilesDirectory(context);
        lRet = lRet + File.separator + FILES_TEMP_LUT;

        return lRet;
    }

    public static native boolean extractLUTFiles(String pszTempLutDir, String pszResDir, int iLutFileCount);

    public static native float[] getGyroMatrixFromString(String pszMotionData);

    public static native boolean saveFileChunk(String pszFileName, long iOffsetInFile, byte[] puchChunkBuffer, long iChunkLength, long iTotalSize);

    public static native void makeCrash();

    static {
        // The library must load before any native method here is called, and this block runs on
        // first use of the class.
        System.loadLibrary("madvframework");
    }
}
