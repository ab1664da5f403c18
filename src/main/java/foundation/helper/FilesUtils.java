/*
 * Static file helpers for null-tolerant closing, creating files and directories, recursive
 * deletion, size formatting, removing leftover .tmp files from the storage manager's download
 * dirs, and copies from a path or a raw resource with percent progress. Errors are caught and
 * turned into null, false or a printed stack trace, and both copy methods delete a partly written
 * target.
 */
package foundation.helper;

import android.content.Context;

import bootstrap.appContainer.AppStorageManager;
import bootstrap.appContainer.ElephantApp;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * File helpers. None of them throws: failures give null, false or nothing, because several run
 * before the storage permission is granted.
 */
public class FilesUtils {

    /**
     * Copy progress in percent; 100 comes once at the end.
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * formatFileSize divides by 1024 at most four times, stopping at TB.
     */
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static void close(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // A failing close is printed and skipped, so the remaining closeables are
                    // still closed.
                    e.printStackTrace();
                }
            }
        }
    }

    public static File makeSure(String path) {
        return path == null ? null : makeSure(new File(path));
    }

    /**
     * Creates the parent directories and the file itself; null when that fails.
     */
    public static File makeSure(File file) {
        if (file == null) {
            return null;
        }
        try {
            File parent = file.getParentFile();
            // mkdirs returns false when the directory already exists, for instance when another
            // thread created it meanwhile, so exists is checked again before giving up.
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                return null;
            }
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void makeSureDir(String path) {
        if (path == null) {
            return;
        }
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            android.util.Log.w("FilesUtils", "cannot create " + path);
        }
    }

    public static void delete(String path) {
        if (path != null) {
            delete(new File(path));
        }
    }

    /**
     * Deletes a file, or a directory with everything below it.
     */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles is null for a plain file, so a file is deleted directly; a directory's
        // children go first, since File.delete fails on a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static boolean isDir(File file) {
        return file != null && file.isDirectory();
    }

    /**
     * A size such as "512B", "1.5MB" or "3.2GB".
     */
    public static String formatFileSize(long bytes) {
        // Negative sizes show as "0B". Example: 1536 bytes divides once to 1.5 and prints "1.5KB",
        // while 512 stays in bytes and prints "512B" with no decimal; the decimal separator
        // follows the default locale.
        double value = Math.max(bytes, 0);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return (unit == 0 ? String.valueOf((long) value) : new DecimalFormat("0.0").format(value)) + UNITS[unit];
    }

    public static String formatSDStorageFromKb(long kb) {
        // The input is in kilobytes, so 2048 gives "2.0MB".
        return formatFileSize(kb * 1024);
    }

    /**
     * Deletes the ".tmp" files that unfinished downloads left in the download target dirs.
     */
    public static void clearDownloadTmp() {
        String[] dirs = {AppStorageManager.getAlbumDir(), AppStorageManager.getSampleAlbumDir(),
                AppStorageManager.getAudiosDir(), AppStorageManager.getFilesAdDir()};
        for (String dir : dirs) {
            // A null dir, or one that cannot be listed, is skipped; only files directly inside
            // each dir are checked, not subdirectories.
            File[] files = dir == null ? null : new File(dir).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Compared in lower case, so ".TMP" is removed too.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".tmp")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Copies src to dst, reporting whole percents; 100 is reported at the end even after a
     * failure, and a failed copy leaves no dst behind.
     */
    public static boolean copyFile(String src, String dst, ProgressListener listener) {
        boolean ok = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            File srcFile = new File(src);
            long total = srcFile.length();
            in = new FileInputStream(srcFile);
            // When makeSure fails it returns null, FileOutputStream throws a NullPointerException
            // for it, and the catch turns that into a false result.
            out = new FileOutputStream(makeSure(dst));
            byte[] buf = new byte[64 * 1024];
            long copied = 0;
            int lastPercent = 0;
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                copied += len;
                // Example: a 200 KB source after its first 64 KB read gives 65536 * 100 / 204800 =
                // 32; an empty source has total 0 and reports only the final 100.
                int percent = total > 0 ? (int) (copied * 100 / total) : 0;
                // Only rising values below 100 are sent, so each percent is reported at most once
                // and 100 is left for the end.
                if (percent > lastPercent && percent < 100) {
                    lastPercent = percent;
                    if (listener != null) {
                        listener.onProgress(percent);
                    }
                }
            }
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The streams are closed before the delete below, so a failed dst is no longer open
            // when it is removed.
            close(in, out);
        }
        if (!ok) {
            delete(dst);
        }
        if (listener != null) {
            listener.onProgress(100);
        }
        return ok;
    }

    /**
     * Copies a raw resource to dst; false (and no dst) when that fails.
     */
    public static boolean copyFileFromRes(int rawResId, File dst) {
        Context context = ElephantApp.getInstance();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(rawResId);
            out = new FileOutputStream(makeSure(dst));
            byte[] buf = new byte[64 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // The finally block still runs and closes both streams before true is returned.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // out is closed and cleared before dst is deleted, so the partial file is released
            // first and the finally block does not close it a second time.
            close(out);
            out = null;
            delete(dst);
            return false;
        } finally {
            close(in, out);
        }
    }
}
