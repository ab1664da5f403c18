/*
 * Gathers stateless static helpers: null-tolerant emptiness and size checks, numeric version
 * comparison, byte decoding, JSON parsing, file size and validity checks, and Android helpers for
 * threads, activities, sharing, layout and visibility. Most helpers answer false, 0 or null, or do
 * nothing, when given null input instead of throwing. The only shared data is the constant list of
 * video extensions.
 */
package uikit.component;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import bootstrap.appContainer.ElephantApp;

import foundation.helper.FilesUtils;
import foundation.helper.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uikit.component.base.JSONEntity;

/**
 * Static helpers used all over the app. Context-bound helpers use the application from
 * ElephantApp.getInstance().
 */
public class Util {

    /**
     * These are matched against the lower-cased path, so every entry must be lower case;
     * "clip.MP4" still matches because isValidVideo lowers the path first.
     */
    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".mov", ".3gp", ".mkv", ".avi", ".m4v", ".ts"};

    // ----------------------- strings and collections -----------------------//
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isNotEmpty(JSONArray array) {
        return array != null && array.length() > 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }

    public static boolean isAllNotEmpty(String... strs) {
        // A null or empty varargs array counts as false, so a call with no arguments never reports
        // that all strings are non-empty.
        if (strs == null || strs.length == 0) {
            return false;
        }
        for (String str : strs) {
            if (isEmpty(str)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every string is non-empty and all are equal to the first.
     */
    public static boolean isAllNotEmptyAndEquals(String... strs) {
        if (!isAllNotEmpty(strs)) {
            return false;
        }
        // Each str is non-null here because isAllNotEmpty has already rejected nulls; the first
        // pass compares strs[0] with itself, which is harmless.
        for (String str : strs) {
            if (!str.equals(strs[0])) {
                return false;
            }
        }
        return true;
    }

    public static int getSize(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static int getSize(JSONArray array) {
        return array == null ? 0 : array.length();
    }

    public static boolean isEndsWith(String str, String... suffixes) {
        if (str == null || suffixes == null) {
            return false;
        }
        for (String suffix : suffixes) {
            // Null suffixes are skipped, and the method returns true at the first suffix that
            // matches.
            if (suffix != null && str.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    public static <T> void addIfNotContained(List<T> list, T item) {
        // contains uses equals, so an equal but distinct object is not added a second time.
        if (list != null && !list.contains(item)) {
            list.add(item);
        }
    }

    public static <T> void remove(List<T> list, T item) {
        if (list != null) {
            // item is typed T, so this call binds to remove(Object) even for a List<Integer> and
            // never removes by index; only the first equal element goes.
            list.remove(item);
        }
    }

    /**
     * The first element of optional varargs, or the fallback when none was passed.
     */
    public static <T> T getFirstObject(T[] objects, T defaultValue) {
        // A null first element also yields the fallback, so the fallback applies to "nothing
        // passed" and to "null passed" alike.
        if (objects == null || objects.length == 0 || objects[0] == null) {
            return defaultValue;
        }
        return objects[0];
    }

    public static String makeString(String format, Object[] args) {
        // With no arguments the format is returned unformatted, so a literal "%" in it survives;
        // once arguments are given, String.format parses the whole format.
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        return String.format(format, args);
    }

    /**
     * Drops everything from the first '\0' on, as left by fixed-size C strings.
     */
    public static String trimZero(String str) {
        if (str == null) {
            return null;
        }
        int end = str.indexOf('\0');
        // For example, "ab\0cd" gives "ab", and a string that starts with '\0' gives "".
        return end < 0 ? str : str.substring(0, end);
    }

    /**
     * Compares dotted versions part by part as numbers, e.g. "1.3.106" is newer than "1.3.85".
     * Missing parts count as 0, and only the leading digits of a part are read.
     *
     * @return greater than 0 when a is newer than b, 0 when equal, less than 0 when older
     */
    public static int compareVersion(String a, String b) {
        // A null version counts as having no parts, so compareVersion(null, "0") is 0, and "1.2"
        // equals "1.2.0" because missing parts read as 0.
        String[] partsA = a == null ? new String[0] : a.trim().split("\\.");
        String[] partsB = b == null ? new String[0] : b.trim().split("\\.");
        int n = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < n; i++) {
            long va = i < partsA.length ? leadingNumber(partsA[i]) : 0;
            long vb = i < partsB.length ? leadingNumber(partsB[i]) : 0;
            if (va != vb) {
                // Only -1, 0 or 1 is returned. Tracing "1.3.106" against "1.3.85": the first two
                // parts are equal, and at the third 106 > 85, so the result is 1.
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        long value = 0;
        // Reading stops at the first non-digit, so "2a" reads as 2 and a part with no leading
        // digit, such as "beta", reads as 0.
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }

    // ----------------------- bytes -----------------------//

    /**
     * Reads the whole array as one big-endian number (its last 4 bytes when it is longer).
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Masking with 0xFF stops a negative byte from sign-extending over the bits already
            // read. For example, {0x01, 0x02} gives 258. Earlier bytes shift out of the int, and
            // an empty array gives 0.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Reads 4 bytes from offset, big-endian or little-endian.
     */
    public static int byteArrayToInt(byte[] bytes, int offset, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Little-endian reads offset+3 down to offset, so the byte at offset ends up lowest:
            // {0x01, 0, 0, 0} is 1 little-endian but 16777216 big-endian. offset+3 must be inside
            // the array.
            int b = bytes[offset + (bigEndian ? i : 3 - i)] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    /**
     * Reads a 2-byte char.
     */
    public static char byteArrayToChar(byte[] bytes, int offset, boolean bigEndian) {
        int hi = bytes[offset + (bigEndian ? 0 : 1)] & 0xFF;
        int lo = bytes[offset + (bigEndian ? 1 : 0)] & 0xFF;
        return (char) ((hi << 8) | lo);
    }

    // ----------------------- JSON -----------------------//
    public static JSONObject getJSONObject(String str) {
        if (str == null) {
            // The result is null both for null input and for malformed JSON, so callers check for
            // null instead of catching an exception.
            return null;
        }
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONArray getJSONArray(String str) {
        if (str == null) {
            return null;
        }
        try {
            return new JSONArray(str);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void put(JSONObject obj, String key, Object value) {
        try {
            // A JSONException from put is printed and swallowed, so the caller cannot tell whether
            // the value was stored; obj itself must be non-null.
            obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each object of the array under key is handed to one instance of clazz, whose extract gives
     * the list element. Null when the key is missing or clazz cannot be instantiated.
     */
    public static <T extends JSONEntity<T>> List<T> extractList(JSONObject obj, String key, Class<T> clazz) {
        // Both a missing key and a non-array value give null, which differs from the empty list an
        // empty array gives.
        JSONArray array = obj == null ? null : obj.optJSONArray(key);
        if (array == null) {
            return null;
        }
        T entity;
        try {
            // clazz needs a no-argument constructor; setAccessible lets a non-public one be used
            // too.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            entity = constructor.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Elements that are not objects are skipped, so the list can be shorter than the
            // array.
            if (item != null) {
                list.add(entity.extract(item));
            }
        }
        return list;
    }

    public static String convertInputStreamToString(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        // The finally block closes the stream even when read throws. Decoding happens once, after
        // all reads, so a multi-byte UTF-8 character split across two 4096-byte reads stays whole.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }

    // ----------------------- files -----------------------//
    public static boolean isValidFile(String path) {
        // A valid file must exist as a regular file with at least one byte, so directories and
        // empty files fail.
        return !isEmpty(path) && isValidFile(new File(path));
    }

    public static boolean isValidFile(File file) {
        return file != null && file.isFile() && file.length() > 0;
    }

    public static boolean isNotValidFile(String path) {
        return !isValidFile(path);
    }

    public static boolean isNotValidFile(File file) {
        return !isValidFile(file);
    }

    public static long getFileSize(String path) {
        return isEmpty(path) ? 0 : getFileSize(new File(path));
    }

    /**
     * The length of a file, or the summed length of the files below a directory.
     */
    public static long getFileSize(File file) {
        // A missing path gives 0, the same as an empty file.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null for an unreadable directory, which then counts as 0; each child
        // directory is summed recursively.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    public static String formatFileSize(String path) {
        return FilesUtils.formatFileSize(getFileSize(path));
    }

    /**
     * A valid file whose name has a video extension.
     */
    public static boolean isValidVideo(String path) {
        // The file check runs first, so path is known to be non-empty before toLowerCase.
        if (!isValidFile(path)) {
            return false;
        }
        String lower = path.toLowerCase();
        return isEndsWith(lower, VIDEO_EXTENSIONS);
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    // ----------------------- app and system -----------------------//
    public static String getString(int resId) {
        return ElephantApp.getInstance().getString(resId);
    }

    public static String getAppVersionName() {
        return SystemInfo.getAppVersionName(ElephantApp.getInstance());
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * A "res://package/id" uri, as Fresco loads resources.
     */
    public static Uri getUriForRes(int resId) {
        return new Uri.Builder().scheme("res").authority(ElephantApp.getInstance().getPackageName())
                .path(String.valueOf(resId)).build();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag when it throws, so the flag is set again for
            // callers further up the stack; the sleep itself ends early.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isMainThread() {
        // A background thread with no looper gets null from myLooper, which never equals the main
        // looper, so the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am == null ? null : am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // className must be the fully qualified class name, because it is compared with
                // equals.
                if (info.service != null && info.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ----------------------- navigation and sharing -----------------------//
    public static void startActivity(Context context, Class<?> clazz) {
        context.startActivity(new Intent(context, clazz));
    }

    public static void startActivityWithFlagNewTask(Context context, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startActivityToWebPage(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WebViewActivity.WEBTITLE, title);
        intent.putExtra(WebViewActivity.WEBURL, url);
        // A non-Activity context, such as the application or a service, has no task to start into,
        // and startActivity needs NEW_TASK there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the url in another app; false when no app handles it.
     */
    public static boolean openUrl(Context context, String url) {
        try {
            // Only a missing handler is caught; Uri.parse accepts any string without checking it.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void shareBySystem(Activity activity, String path) {
        shareBySystem(activity, path, 1);
    }

    /**
     * Shares a local file through the system chooser; type 0 is an image, 1 a video.
     */
    public static void shareBySystem(Activity activity, String path, int type) {
        if (activity == null || isEmpty(path)) {
            return;
        }
        // The authority must match a FileProvider declared for package + ".fileprovider", and the
        // file must lie under that provider's configured paths, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Any type other than 0 is treated as video, which is why the two-argument overload passes
        // 1.
        intent.setType(type == 0 ? "image/*" : "video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the chosen app temporary read access to the content uri, which it could not open
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    // ----------------------- views -----------------------//
    public static void dismissKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void ensureViewW(View view, int w) {
        ensureViewHW(view, w, -1);
    }

    public static void ensureViewH(View view, int h) {
        ensureViewHW(view, -1, h);
    }

    /**
     * Sets the layout width and height; a negative value leaves that side as it is.
     */
    public static void ensureViewHW(View view, int w, int h) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            // A view not yet in a layout has no params, so wrap_content params are created here
            // and attached by setLayoutParams below.
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // MATCH_PARENT and WRAP_CONTENT are negative, so they cannot be set through these helpers
        // and are read as "leave unchanged". For example, ensureViewW(v, 100) changes only the
        // width.
        if (w >= 0) {
            lp.width = w;
        }
        if (h >= 0) {
            lp.height = h;
        }
        view.setLayoutParams(lp);
    }

    public static void setTopDrawable(TextView tv, int drawableRes, float scale) {
        setDrawable(tv, drawableRes, scale, 1);
    }

    public static void setLeftDrawable(TextView tv, int drawableRes, float scale) {
        setDrawable(tv, drawableRes, scale, 0);
    }

    /**
     * Puts the drawable, scaled from its intrinsic size, at position 0 left or 1 top; res 0
     * clears the text view's compound drawables.
     */
    private static void setDrawable(TextView tv, int drawableRes, float scale, int position) {
        if (tv == null) {
            return;
        }
        Drawable drawable = null;
        if (drawableRes != 0) {
            drawable = tv.getResources().getDrawable(drawableRes);
            // setCompoundDrawables draws nothing without bounds. For example, a 48x48 drawable at
            // scale 0.5 gets 24x24 bounds.
            drawable.setBounds(0, 0, Math.round(drawable.getIntrinsicWidth() * scale),
                    Math.round(drawable.getIntrinsicHeight() * scale));
        }
        // Any position other than 0 goes to the top, and the other three sides are cleared either
        // way.
        if (position == 0) {
            tv.setCompoundDrawables(drawable, null, null, null);
        } else {
            tv.setCompoundDrawables(null, drawable, null, null);
        }
    }

    public static void viewsVisible(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    public static void viewsGone(View... views) {
        setVisibility(View.GONE, views);
    }

    public static void viewsInvisible(View... views) {
        setVisibility(View.INVISIBLE, views);
    }

    public static void showViewsOrGone(boolean show, View... views) {
        setVisibility(show ? View.VISIBLE : View.GONE, views);
    }

    private static void setVisibility(int visibility, View... views) {
        // A null array or null entries are skipped, so callers can pass views that may not exist
        // in the current layout.
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    public static void toggleVisibleAndGone(View view) {
        if (view != null) {
            // INVISIBLE counts as not visible, so an invisible view becomes VISIBLE.
            view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    public static boolean isAtLeastOneVisible(View... views) {
        if (views == null) {
            return false;
        }
        for (View view : views) {
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }
}
