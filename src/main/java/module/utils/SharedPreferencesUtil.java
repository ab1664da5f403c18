/*
 * Reads and writes four app settings as separate keys in the single "AppSettingData" preferences
 * file: version code, camera mode, and camera and audio permission-denied flags. Getters return 0
 * or false when a key was never saved. Setters commit synchronously, so the value has been written
 * when they return. The mode argument is passed unchanged to getSharedPreferences on every call.
 */
package module.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static final String TAG = "SharedPreferencesUtils";

    public static int getVersionCode(Context context, int mode) {
        int nVersionCode = 0;
        SharedPreferences preferences = context.getSharedPreferences("AppSettingData", mode);
        // The default 0 is also what a never-saved version returns, so a stored 0 reads the same
        // as a missing one.
        nVersionCode = preferences.getInt("VersionCode", 0);
        return nVersionCode;
    }

    public static void setVersionCode(Context context, int mode, int versionCode) {
        SharedPreferences preferences = context.getSharedPreferences("AppSettingData", mode);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("VersionCode", versionCode);
        // commit writes to disk on the calling thread, unlike apply. Its success result is not
        // returned to the caller.
        editor.commit();
    }

    public static int getCameraMode(Context context, int mode) {
        int nCameraMode = 0;
        SharedPreferences preferences = context.getSharedPreferences("AppSettingData", mode);
        // Reads 0 until setCameraMode has stored a value.
        nCameraMode = preferences.getInt("CameraMode", 0);
        return nCameraMode;
    }

    public static void setCameraMode(Context context, int mode, int cameraMode) {
        SharedPreferences preferences = context.getSharedPreferences("AppSettingData", mode);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("CameraMode", cameraMode);
        editor.commit();
    }

    public static boolean getCameraPermissionDenied(Context context, int mode) {
        boolean bDenied = false;
        SharedPreferences preferences = context.getSharedPreferences("AppSettingData", mode);
        // Reads false until setCameraPermissionDenied has stored true.
        bDenied = preferences.getBoolean("CameraPermissionDenied", false);
        return bDenied;
    }

    public static void setCameraPermissionDenied(Context context, int mode, boolean bDenied) {
        SharedPreferences preferences = context.getSharedPreferences("AppSettingData", mode);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("CameraPermissionDenied", bDenied);
        editor.commit();
    }

    public static boolean getAudioPermissionDenied(Context context, int mode) {
        boolean bDenied = false;
        SharedPreferences preferences = context.getSharedPreferences("AppSettingData", mode);
        // Reads false until setAudioPermissionDenied has stored true.
        bDenied = preferences.getBoolean("AudioPermissionDenied", false);
        return bDenied;
    }

    public static void setAudioPermissionDenied(Context context, int mode, boolean bDenied) {
        SharedPreferences preferences = context.getSharedPreferences("AppSettingData", mode);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("AudioPermissionDenied", bDenied);
        editor.commit();
    }
}
