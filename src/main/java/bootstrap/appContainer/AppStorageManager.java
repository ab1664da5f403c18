package bootstrap.appContainer;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import foundation.helper.FilesUtils;
import foundation.helper.SystemInfo;

import java.io.File;

import uikit.component.Util;

/**
 * Where the app keeps its files. Caches, thumbnails, ads, music and LUTs live in the app's own
 * directories, which need no storage permission. The album folders (camera downloads, screenshots,
 * exports) are in the shared DCIM folder, or on the removable SD card when the user turned that on
 * (SystemInfo.getUseSDCardSwitcherStatus). Nothing here creates a directory or throws.
 */
public class AppStorageManager {

    /**
     * The app's folder name as the download paths in UserAppConst give it; the album folders are
     * named after it as the screenshot path shown in RecordingPreviewActivity and the old album
     * path queried by AutoImportHelper are.
     */
    private static final String APP_DIR = UserAppConst.CACHE_DOWNLOAD_APK.substring(0, UserAppConst.CACHE_DOWNLOAD_APK.indexOf('/'));
    private static final String ALBUM_NAME = APP_DIR + "360";

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static Context context() {
        return sContext != null ? sContext : ElephantApp.getInstance();
    }

    private static String withSeparator(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    private static String externalRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The app's external files dir, or its internal one when there is no external storage.
     */
    private static String filesRoot() {
        File dir = context().getExternalFilesDir(null);
        return (dir != null ? dir : context().getFilesDir()).getAbsolutePath();
    }

    private static String cacheRoot() {
        File dir = context().getExternalCacheDir();
        return (dir != null ? dir : context().getCacheDir()).getAbsolutePath();
    }

    /**
     * The folder holding the album folders: the app's folder on the SD card when the user chose
     * the SD card and one is there, else the shared DCIM folder.
     */
    private static String albumRoot() {
        if (SystemInfo.getUseSDCardSwitcherStatus()) {
            String sdcard = getSecondaryStoragePath();
            if (sdcard != null) {
                return sdcard + "/Android/data/" + context().getPackageName();
            }
        }
        return getSysDCIMDir().getAbsolutePath();
    }

    /**
     * Camera downloads and imports; ends with a separator.
     */
    public static String getAlbumDir() {
        return albumRoot() + File.separator + ALBUM_NAME + File.separator;
    }

    /**
     * The album folder of earlier versions, still read when importing.
     */
    public static String getAlbumDirOld() {
        return externalRoot() + File.separator + ALBUM_NAME + File.separator + "media" + File.separator;
    }

    public static String getScreenShotAlbumDir() {
        return albumRoot() + File.separator + ALBUM_NAME + "ScreenShot" + File.separator;
    }

    public static String getExportAlbumDir() {
        return albumRoot() + File.separator + ALBUM_NAME + "Export" + File.separator;
    }

    /**
     * Downloaded sample media; ends with a separator.
     */
    public static String getSampleAlbumDir() {
        return filesRoot() + File.separator + "sample" + File.separator;
    }

    public static String getAudiosDir() {
        return filesRoot() + File.separator + "audios";
    }

    /**
     * The external storage root, where the system download manager puts the update files under
     * UserAppConst.CACHE_DOWNLOAD_APK and CACHE_DOWNLOAD_BIN.
     */
    public static String getDownloadDir() {
        return externalRoot();
    }

    public static String getFilesAdDir() {
        return filesRoot() + File.separator + "ad";
    }

    public static String getFilesDirectory() {
        return filesRoot();
    }

    /**
     * Thumbnails of camera media, kept across cache clearing.
     */
    public static String getFilesThumbnailDir() {
        return filesRoot() + File.separator + "thumbnail";
    }

    /**
     * Thumbnails of local media, cleared with the cache.
     */
    public static String getCacheThumbnailDir() {
        return cacheRoot() + File.separator + "thumbnail";
    }

    public static String getUploadExportCacheDir() {
        return cacheRoot() + File.separator + "upload_export" + File.separator;
    }

    public static String getLutDirEndWithSeparator() {
        return filesRoot() + File.separator + "lut" + File.separator;
    }

    public static String getTempLutDir() {
        return cacheRoot() + File.separator + "tmp_lut";
    }

    /**
     * The root of a removable SD card besides the primary storage, or null when there is none.
     */
    public static String getSecondaryStoragePath() {
        File[] dirs = context().getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Environment.isExternalStorageRemovable(dir)) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int end = path.indexOf("/Android/data/");
            return end > 0 ? path.substring(0, end) : path;
        }
        return null;
    }

    /**
     * The shared DCIM folder of the primary external storage.
     */
    public static File getSysDCIMDir() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
    }

    /**
     * Free bytes where the albums are kept.
     */
    public static long getExternalStorageUsableSpace() {
        File dir = new File(albumRoot());
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? 0 : dir.getUsableSpace();
    }

    public static long getExternalStorageUsableSpaceMB() {
        return getExternalStorageUsableSpace() / (1024 * 1024);
    }

    private static String[] cacheDirs(Context context) {
        File external = context.getExternalCacheDir();
        return new String[]{context.getCacheDir().getAbsolutePath(), external == null ? null : external.getAbsolutePath()};
    }

    /**
     * Bytes in the app's internal and external cache dirs.
     */
    public static long getAppCacheSize(Context context) {
        long size = 0;
        for (String dir : cacheDirs(context)) {
            if (dir != null) {
                size += Util.getFileSize(dir);
            }
        }
        return size;
    }

    /**
     * Empties the app's cache dirs, keeping the dirs themselves.
     */
    public static void clearAppCache(Context context) {
        for (String dir : cacheDirs(context)) {
            File[] children = dir == null ? null : new File(dir).listFiles();
            if (children != null) {
                for (File child : children) {
                    FilesUtils.delete(child);
                }
            }
        }
    }
}
