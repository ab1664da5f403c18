/*
 * Holds the shared download message codes and builds the video cache directory path.
 */
package module.download;

import android.content.Context;

/**
 * 下载常量
 */
public class DownloadConstant {


    /**
     * The message codes are offsets from this base, giving 2001 to 2005 for press, cancel, delete,
     * finished and selected.
     */
    public static final int DOWNLOAD_MESSAGE_BASE = 2000;
    public static final int DOWNLOAD_DELETE_PRESS = DOWNLOAD_MESSAGE_BASE + 1;
    public static final int DOWNLOAD_DELETE_CANCEL = DOWNLOAD_MESSAGE_BASE + 2;
    public static final int DOWNLOAD_DELETE = DOWNLOAD_MESSAGE_BASE + 3;
    public static final int DOWNLOAD_FINISHED = DOWNLOAD_MESSAGE_BASE + 4;
    public static final int DOWNLOAD_SELECTED = DOWNLOAD_MESSAGE_BASE + 5;
    /**
     * The directory is joined with a separator added. For example, /a/cache becomes
     * /a/cache/video/cache.
     */
    public static String getVideoCache(Context context){
        return context.getExternalCacheDir()+"/video/cache";
    }


}
