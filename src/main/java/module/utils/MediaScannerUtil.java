package module.utils;

import android.media.MediaScannerConnection;

import bootstrap.appContainer.AppStorageManager;
import bootstrap.appContainer.ElephantApp;

import java.io.File;

/**
 * Tells the system media store about files the app wrote, so the gallery apps show them.
 */
public class MediaScannerUtil {

    public static void scan(String path) {
        scanFile(path, null);
    }

    public static void scan(File file) {
        if (file != null) {
            scanFile(file.getAbsolutePath(), null);
        }
    }

    /**
     * A null mimeType lets the scanner tell it from the file name.
     */
    public static void scanFile(String path, String mimeType) {
        if (path == null) {
            return;
        }
        MediaScannerConnection.scanFile(ElephantApp.getInstance(), new String[]{path},
                mimeType == null ? null : new String[]{mimeType}, null);
    }

    /**
     * Scans every file in the album folder; nothing happens while it cannot be read.
     */
    public static void scanAlbumDir() {
        File[] files = new File(AppStorageManager.getAlbumDir()).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                scan(file);
            }
        }
    }
}
