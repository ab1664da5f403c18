package foundation.downloader.bizs;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File and header helpers of the download tasks.
 */
final class DLUtil {
    private static final Pattern DISPOSITION_NAME =
            Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private DLUtil() {
    }

    /**
     * Makes sure the file exists, keeping the bytes of a file being resumed.
     */
    static boolean createFile(String dirPath, String fileName) {
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        File file = new File(dir, fileName);
        try {
            return file.isFile() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * "Text/HTML; charset=UTF-8" gives "text/html".
     */
    static String normalizeMimeType(String type) {
        if (type == null) {
            return null;
        }
        int semicolon = type.indexOf(';');
        if (semicolon != -1) {
            type = type.substring(0, semicolon);
        }
        return type.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The name from Content-Disposition, else the last path segment of Content-Location, else of
     * the URL; a URL with no usable name gives the hash of the URL.
     */
    static String obtainFileName(String url, String disposition, String location) {
        if (!TextUtils.isEmpty(disposition)) {
            Matcher matcher = DISPOSITION_NAME.matcher(disposition);
            if (matcher.find()) {
                return new File(matcher.group(1).trim()).getName();
            }
        }
        String name = lastSegment(location);
        if (TextUtils.isEmpty(name)) {
            name = lastSegment(url);
        }
        return TextUtils.isEmpty(name) ? String.valueOf(url.hashCode() & 0x7fffffff) : name;
    }

    private static String lastSegment(String url) {
        return TextUtils.isEmpty(url) ? null : Uri.parse(url).getLastPathSegment();
    }
}
