/*
 * String helpers for quoting, turning backslash paths into slash paths, taking a file name from a
 * path, and formatting storage sizes into a localized string. The three path and quoting helpers
 * map null or empty input to an empty string. formatSDStorage reads its string resource through
 * the application instance.
 */
package module.utils;

import android.content.Context;
import android.text.TextUtils;

import bootstrap.appContainer.ElephantApp;

import com.zenrinex.madv.R;

public class StringUtil {

    public static String convertToQuotedString(String str) {
        if (TextUtils.isEmpty(str)) str = "";
        else {
            int lastPos = str.length() - 1;
            if (lastPos >= 0) {
                // Quotes are added unless both ends already carry one. abc becomes "abc". A lone
                // quote character has the same char at both ends, so it is left as is.
                if (str.charAt(0) != '"' || str.charAt(lastPos) != '"') {
                    str = '"' + str + '"';
                }
            }
        }
        return str;
    }

    public static String backslashPathToSlashPath(String path) {
        if (TextUtils.isEmpty(path))
            path = "";
        else {
            // Backslashes become slashes first, then only the first C: is replaced. For example,
            // C:\DCIM\a.jpg becomes /tmp/SD0/DCIM/a.jpg.
            path = path.replace("\\", "/").replaceFirst("C:", "/tmp/SD0");
        }
        return path;
    }

    /**
     * With no slash, lastIndexOf gives -1, so the whole string is returned. A trailing slash
     * yields an empty name.
     */
    public static String getFileNameFromePath(String path) {
        if (TextUtils.isEmpty(path))
            path = "";
        else
            path = path.substring(path.lastIndexOf("/") + 1);
        return path;
    }

    public static String formatSDStorage(int total, int available) {
        String totalStr = "0M", availableStr = "0M";
        // Values above 1048576 are divided by 1048576 and shown with G; others are divided by 1024
        // and shown with M. For example, 2097152 gives 2.00G and 512000 gives 500.00M. If total is
        // 0 or less, both values stay 0M regardless of available.
        if (total > 0) {
            if (total > 1024 * 1024) {
                double t = (double) total / (1024 * 1024);
                totalStr = String.format("%.2fG", t);
            } else {
                double t = (double) total / 1024;
                totalStr = String.format("%.2fM", t);
            }
            if (available > 1024 * 1024) {
                double a = (double) available / (1024 * 1024);
                availableStr = String.format("%.2fG", a);
            } else {
                double a = (double) available / 1024;
                availableStr = String.format("%.2fM", a);
            }
        }
        Context context = ElephantApp.getInstance().getApplicationContext();
        return context.getString(R.string.camera_storage_free_total, availableStr, totalStr);
    }

}
