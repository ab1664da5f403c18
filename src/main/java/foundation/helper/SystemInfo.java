/*
 * Stores and reads app settings, device and firmware version strings, timestamps and one-time
 * dialog flags in Android key-value preference files, and reads a few values straight from the
 * package manager and Build. Most accessors open a preference store by name on each call. The main
 * store is "systemInfo"; "guide", "latest_version_on_server", "ad_info" and
 * "easy_password_remind_state" hold other groups. Some methods write through
 * Context.getSharedPreferences with commit, others through SPHelper obtained from the application
 * instance. Each get and set pair shares a key string, so a key edited in one must be edited in
 * its twin. needUpdateApp and needUpdateFirm combine stored server versions with installed or
 * stored local versions, and a few setters also write a second key.
 */
package foundation.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import bootstrap.appContainer.ElephantApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import module.protocol.AdEntity;
import module.utils.MultiLanguageUtil;

import uikit.component.SPHelper;
import uikit.component.Util;

/**
 * Every member is static, and the class keeps only two mutable static flags in memory. All other
 * state lives in the preference files, so it survives relaunches, while the two flags reset
 * whenever the process restarts.
 */
public class SystemInfo {
    /**
     * Returns the platform's Build.SERIAL value directly, with no caching or fallback.
     */
    public static String getPhoneSerialID() {
        return Build.SERIAL;
    }

    /**
     * Falls back to "1.0.0" when the package lookup throws or versionName is null or empty, so the
     * result is never null or empty.
     */
    public static String getAppVersionName(Context context) {
        String appVersion = "1.0.0";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String version = info.versionName;
            if (version != null && version.length() > 0) {
                appVersion = version;
            }
        } catch (Exception e) {
        }
        return appVersion;
    }

    /**
     * Returns 1 when the lookup throws or the reported versionCode is zero or negative, so the
     * result is always at least 1. updatePreAppVersionCode stores this value, which keeps any
     * stored code distinct from the 0 that getPreAppVersionCode returns when nothing was stored.
     */
    public static int getAppVersionCode(Context context) {
        int appVersion = 1;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            int version = info.versionCode;
            if (version > 0) {
                appVersion = version;
            }
        } catch (Exception e) {
        }
        return appVersion;
    }

    /**
     * True only when the manufacturer is none of HUAWEI, OPPO or vivo, compared ignoring case, and
     * the SDK level is below 23. For example, a device from another maker on level 22 gives true,
     * the same device on level 23 gives false, and a vivo device gives false at any level.
     */
    public static boolean supportAutoConnect() {
        return !Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && !Build.MANUFACTURER.equalsIgnoreCase("OPPO") && !Build.MANUFACTURER.equalsIgnoreCase("vivo") && Build.VERSION.SDK_INT < 23;
    }

    /**
     * Reads the saved camera version, or an empty string when none was saved; an empty result
     * makes needUpdateFirm return false.
     */
    public static String getCameraVersionName(Context context) {
        // Opened with MODE_PRIVATE on every call, so the file belongs to this app's user ID only.
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        String version = sharedPreferences.getString("hardware_version_name", "");
        return version;
    }

    /**
     * Null or empty input is ignored rather than written, so this cannot clear a saved version;
     * commit writes on the calling thread before returning.
     */
    public static void setCameraVersionName(Context context, String version) {
        if (!TextUtils.isEmpty(version)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("hardware_version_name", version);
            sharedPreferencesEditor.commit();
        }
    }

    public static String getCameraSerialID(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        String id = sharedPreferences.getString("hardware_serial_id", "");
        return id;
    }

    /**
     * Same guard as setCameraVersionName: an empty or null id leaves the previous serial in place.
     */
    public static void setCameraSerialID(Context context, String id) {
        if (!TextUtils.isEmpty(id)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("hardware_serial_id", id);
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * Read-then-clear: the stored flag defaults to true and is overwritten with false on every
     * call. Only the very first call for this store returns true, and any later call, even in the
     * same launch, returns false. Callers that need the answer twice must keep the first result.
     */
    public static boolean isFirstRunApp(Context context) {
        SPHelper sp = SPHelper.obtain(context, "systemInfo");
        boolean firstRun = sp.getBoolean("is_first_run_app", true);
        sp.setBoolean("is_first_run_app", false);
        return firstRun;
    }

    /**
     * Server-side version strings live in their own store, "latest_version_on_server", apart from
     * systemInfo; needUpdateApp compares this value with the installed version name.
     */
    public static String getAppLatestVersionOnServer(Context context) {
        SPHelper sp = SPHelper.obtain(context, "latest_version_on_server");
        String version = sp.getString("app_latest_version_name");
        return version;
    }

    public static void setAppLatestVersionOnServer(Context context, String version) {
        SPHelper sp = SPHelper.obtain(context, "latest_version_on_server");
        sp.setString("app_latest_version_name", version);
    }

    /**
     * Firmware counterpart, read by needUpdateFirm against the camera version saved by
     * setCameraVersionName.
     */
    public static String getFirmLatestVersionOnServer(Context context) {
        SPHelper sp = SPHelper.obtain(context, "latest_version_on_server");
        return sp.getString("firm_latest_version_name");
    }

    public static void setFirmLatestVersionOnServer(Context context, String version) {
        SPHelper sp = SPHelper.obtain(context, "latest_version_on_server");
        sp.setString("firm_latest_version_name", version);
    }

    /**
     * Returns 0 when nothing was stored; unlike the string setters here, setLocalVersionCode
     * writes any int, including 0 or negatives.
     */
    public static int getLocalVersionCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        int version = sharedPreferences.getInt("local_version_code", 0);
        return version;
    }

    public static void setLocalVersionCode(Context context, int version) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putInt("local_version_code", version);
        sharedPreferencesEditor.commit();
    }

    public static String getLocalVersionName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        String version = sharedPreferences.getString("local_version_name", "");
        return version;
    }

    /**
     * Empty or null names are skipped, so the last non-empty name persists.
     */
    public static void setLocalVersionName(Context context, String version) {
        if (!TextUtils.isEmpty(version)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("local_version_name", version);
            sharedPreferencesEditor.commit();
        }
    }

    public static String getLocalFWFileName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        String version = sharedPreferences.getString("local_FWFile_name", "");
        return version;
    }

    public static void setLocalFWFileName(Context context, String version) {
        if (!TextUtils.isEmpty(version)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("local_FWFile_name", version);
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * Unlike the other version getters, an unset value reads as "1" rather than an empty string,
     * so callers cannot tell a missing value from one stored as "1".
     */
    public static String getRemoterVersionName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        String version = sharedPreferences.getString("remoterware_version_name", "1");
        return version;
    }

    public static void setRemoterVersionName(Context context, String version) {
        if (!TextUtils.isEmpty(version)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("remoterware_version_name", version);
            sharedPreferencesEditor.commit();
        }
    }

    public static String getLocalRWVersionName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        String version = sharedPreferences.getString("local_remoterware_version_name", "");
        return version;
    }

    public static void setLocalRWVersionName(Context context, String version) {
        if (!TextUtils.isEmpty(version)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("local_remoterware_version_name", version);
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * Returns an empty string when unset; the setter below skips empty input, so an empty result
     * means nothing was ever saved.
     */
    public static String getLocalRWFileName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        String name = sharedPreferences.getString("local_RWFile_name", "");
        return name;
    }

    public static void setLocalRWFileName(Context context, String version) {
        if (!TextUtils.isEmpty(version)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("local_RWFile_name", version);
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * False when unset. The 1080 flag is read through Context.getSharedPreferences, while the 720
     * flag goes through getSysInfoSP; both open a store named systemInfo.
     */
    public static boolean getExportLimit1080(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        boolean b = sharedPreferences.getBoolean("export_limit_1080", false);
        return b;
    }

    /**
     * Read through getSysInfoSP, so the store comes from the application instance.
     */
    public static boolean getExportLimit720(Context context) {
        return getSysInfoSP().getBoolean("export_limit_720", false);
    }

    public static void setExportLimit720(Context context, boolean value) {
        getSysInfoSP().setBoolean("export_limit_720", value);
    }

    public static void setExportLimit1080(Context context, boolean b) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("export_limit_1080", b);
        sharedPreferencesEditor.commit();
    }

    /**
     * False until setImportLocalMedias stores a value.
     */
    public static boolean getImportLocalMedias(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        boolean b = sharedPreferences.getBoolean("import_local_medias", false);
        return b;
    }

    public static void setImportLocalMedias(Context context, boolean b) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("import_local_medias", b);
        sharedPreferencesEditor.commit();
    }

    /**
     * Parses the stored text with the pattern yyyy-MM-dd HH:mm:ss in the default time zone. An
     * empty or missing value yields null, and so does text that fails to parse, after its stack
     * trace is printed. Only whole seconds are stored, so a Date saved with milliseconds comes
     * back truncated to the second.
     */
    public static Date getLatestCancelDownloadTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        String latestCancelUpdateTime = sharedPreferences.getString("latest_cancel_download_time", "");
        Date latestCancelUpdateDate = null;

        // Util.isNotEmpty gates parsing, so the empty string the setter writes for null skips the
        // formatter and returns null.
        if (Util.isNotEmpty(latestCancelUpdateTime)) {
            // A new formatter is built per call, so no SimpleDateFormat instance is shared between
            // callers on different threads.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                latestCancelUpdateDate = simpleDateFormat.parse(latestCancelUpdateTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return latestCancelUpdateDate;
    }

    /**
     * A null date writes an empty string, which the getter reads back as null, so passing null
     * clears the stored time. Format and parse both use the device's default time zone, so a zone
     * change between save and read shifts the returned instant.
     */
    public static void setLatestCancelDownloadTime(Context context, Date latestCancelUpdateTime) {
        if (latestCancelUpdateTime != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String str = simpleDateFormat.format(latestCancelUpdateTime);
            SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("latest_cancel_download_time", str);
            sharedPreferencesEditor.commit();
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("latest_cancel_download_time", "");
            sharedPreferencesEditor.commit();
        }
    }

    /**
     * Same parsing rules as getLatestCancelDownloadTime but under a separate key, so the update
     * and download cancel times are tracked independently.
     */
    public static Date getLatestCancelUpdateTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        String latestCancelUpdateTime = sharedPreferences.getString("latest_cancel_update_time", "");
        Date latestCancelUpdateDate = null;

        if (Util.isNotEmpty(latestCancelUpdateTime)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                latestCancelUpdateDate = simpleDateFormat.parse(latestCancelUpdateTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return latestCancelUpdateDate;
    }

    /**
     * One editor serves both branches and is committed once at the end; null stores an empty
     * string, which the getter turns back into null.
     */
    public static void setLatestCancelUpdateTime(Context context, Date latestCancelUpdateTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        if (latestCancelUpdateTime != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String str = simpleDateFormat.format(latestCancelUpdateTime);
            sharedPreferencesEditor.putString("latest_cancel_update_time", str);
        } else {
            sharedPreferencesEditor.putString("latest_cancel_update_time", "");
        }

        sharedPreferencesEditor.commit();
    }

    /**
     * True only when both version strings are non-empty and Util.compareVersion(server, installed)
     * returns a positive number. Otherwise the result stays false, including when no server
     * version has been saved yet.
     */
    public static boolean needUpdateApp(Context context) {
        String appVersionName = SystemInfo.getAppLatestVersionOnServer(context);
        String curAppVersion = SystemInfo.getAppVersionName(context);
        boolean needUpdate = false;

        // The installed name is never empty because getAppVersionName falls back to "1.0.0", so
        // this check only fails while the stored server version is missing or empty.
        if (Util.isAllNotEmpty(curAppVersion, appVersionName)) {
            if (Util.compareVersion(appVersionName, curAppVersion) > 0) {
                needUpdate = true;
            } else {
                needUpdate = false;
            }
        }

        return needUpdate;
    }

    /**
     * Same rule for firmware: false until both the server firmware version and the camera version
     * have been saved. After that it is true only when Util.compareVersion(server, camera) is
     * positive.
     */
    public static boolean needUpdateFirm(Context context) {
        String latestFirmwareVersion = SystemInfo.getFirmLatestVersionOnServer(context);
        String cameraFirmwareVersion = SystemInfo.getCameraVersionName(context);
        boolean needUpdate = false;

        if (Util.isAllNotEmpty(cameraFirmwareVersion, latestFirmwareVersion)) {
            if (Util.compareVersion(latestFirmwareVersion, cameraFirmwareVersion) > 0) {
                needUpdate = true;
            } else {
                needUpdate = false;
            }
        }

        return needUpdate;
    }

    /**
     * Returns "default" until a language is stored. The setter writes whatever it receives; a null
     * value removes the entry, so this getter reads "default" again.
     */
    public static String getCurLanguageSetting(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        String str = sharedPreferences.getString("multi_language_setting", "default");
        return str;
    }

    public static void setCurLanguageSetting(Context context, String languageSetting) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("multi_language_setting", languageSetting);
        sharedPreferencesEditor.commit();
    }

    /**
     * Empty string until setPreAppVersionName runs; this string pair is separate from the int pair
     * getPreAppVersionCode and updatePreAppVersionCode.
     */
    public static String getPreAppVersionName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        String str = sharedPreferences.getString("pre_app_version_name", "");
        return str;
    }

    public static void setPreAppVersionName(Context context, String preAppVersionName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("pre_app_version_name", preAppVersionName);
        sharedPreferencesEditor.commit();
    }

    /**
     * Uses the "guide" store instead of systemInfo, with the same date pattern and the same null
     * result for missing or unparseable text as the other time getters.
     */
    public static Date getLatestLauncherShowTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
        String latestLauncherShowTime = sharedPreferences.getString("latest_launcher_show_time", "");
        Date latestLauncherShowDate = null;

        if (Util.isNotEmpty(latestLauncherShowTime)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                latestLauncherShowDate = simpleDateFormat.parse(latestLauncherShowTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return latestLauncherShowDate;
    }

    public static void setLatestLauncherShowTime(Context context, Date latestLauncherShowTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        if (latestLauncherShowTime != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String str = simpleDateFormat.format(latestLauncherShowTime);
            sharedPreferencesEditor.putString("latest_launcher_show_time", str);
        } else {
            sharedPreferencesEditor.putString("latest_launcher_show_time", "");
        }
        sharedPreferencesEditor.commit();
    }

    /**
     * Defaults to true in the guide store until setFirstInstallTag writes a value; unlike
     * isFirstRunApp, reading does not clear it.
     */
    public static boolean getFirstInstallTag(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
        boolean b = sharedPreferences.getBoolean("first_install", true);
        return b;
    }

    public static void setFirstInstallTag(Context context, boolean b) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("guide", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("first_install", b);
        sharedPreferencesEditor.commit();
    }

    /**
     * False until set to true by setDownloadABDialogShown.
     */
    public static boolean getDownloadABDialogShown(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        boolean b = sharedPreferences.getBoolean("download_ab_shown", false);
        return b;
    }

    public static void setDownloadABDialogShown(Context context, boolean b) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("download_ab_shown", b);
        sharedPreferencesEditor.commit();
    }

    /**
     * Key shared by the FPS120 getter and setter; changing the string would leave values already
     * stored under the old key unread.
     */
    private static final String KeyHasFPS120VideoDownloadingBeenStartd = "download_started_fps120";

    public static boolean getDownloadFPS120DialogShown(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        boolean b = sharedPreferences.getBoolean(KeyHasFPS120VideoDownloadingBeenStartd, false);
        return b;
    }

    public static void setDownloadFPS120DialogShown(Context context, boolean b) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean(KeyHasFPS120VideoDownloadingBeenStartd, b);
        sharedPreferencesEditor.commit();
    }


    /**
     * Same pattern, time zone and null handling as the other stored times, under its own key.
     */
    public static Date getUnWhiteListShownTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        String latestCancelUpdateTime = sharedPreferences.getString("latest_un_white_list_shown_time", "");
        Date latestCancelUpdateDate = null;

        if (Util.isNotEmpty(latestCancelUpdateTime)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                latestCancelUpdateDate = simpleDateFormat.parse(latestCancelUpdateTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return latestCancelUpdateDate;
    }

    public static void setUnWhiteListShownTime(Context context, Date latestCancelUpdateTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("systemInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        if (latestCancelUpdateTime != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String str = simpleDateFormat.format(latestCancelUpdateTime);
            sharedPreferencesEditor.putString("latest_un_white_list_shown_time", str);
        } else {
            sharedPreferencesEditor.putString("latest_un_white_list_shown_time", "");
        }

        sharedPreferencesEditor.commit();
    }

    /**
     * Persists envLang.getCode() under last_env_lang; getLastEnvLang maps the stored text back to
     * an enum value.
     */
    public static void setLastEnvLang(MultiLanguageUtil.EnvLang envLang) {
        String location = envLang.getCode();

        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setString("last_env_lang", location);
    }

    /**
     * An unset key reads as "local". The switch maps "local" to Cn, "singapore" to Tw and "out" to
     * En. Any other text falls to the default branch and keeps the initial Cn, so an unrecognised
     * code silently becomes Cn.
     */
    public static MultiLanguageUtil.EnvLang getLastEnvLang() {
        final String location = SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getString("last_env_lang", "local");
        MultiLanguageUtil.EnvLang envLang = MultiLanguageUtil.EnvLang.Cn;
        switch (location) {
            case "local":
                envLang = MultiLanguageUtil.EnvLang.Cn;
                break;
            case "singapore":
                envLang = MultiLanguageUtil.EnvLang.Tw;
                break;
            case "out":
                envLang = MultiLanguageUtil.EnvLang.En;
                break;
            default:
                break;
        }
        return envLang;
    }

    /**
     * False until setGyroAdjustStatus stores a value.
     */
    public static boolean getGyroAdjustStatus() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getBoolean("gyro_adjust_status", false);
    }

    public static void setGyroAdjustStatus(boolean enabled) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setBoolean("gyro_adjust_status", enabled);
    }

    //targetFor：0:拍照 1：录像
    public static boolean getPhoneGyroStatus(int targetFor) {
        // The default depends on the target: an unset photo flag (0) reads true, while an unset
        // flag for any other target value reads false.
        return getSysInfoSP().getBoolean(getPhoneGyroStatusKey(targetFor), targetFor == 0);
    }

    /**
     * Any targetFor other than 0, not only 1, maps to the video key, so 2 or -1 share
     * phone_gyro_status_video with 1.
     */
    private static String getPhoneGyroStatusKey(int targetFor) {
        return "phone_gyro_status_" + (targetFor == 0 ? "photo" : "video");
    }

    /**
     * Uses the same key derivation as the getter, so setter and getter agree for every targetFor
     * value.
     */
    public static void setPhoneGyroStatus(int targetFor, boolean enabled) {
        getSysInfoSP().setBoolean(getPhoneGyroStatusKey(targetFor), enabled);
    }

    /**
     * Reads an absent key as false, whereas getGpsIntervalSeconds treats the same absent key as
     * on.
     */
    public static boolean getGPSSwitcherStatus() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getBoolean("gps_switcher_status", false);
    }

    public static void setGPSSwitcherStatus(boolean enabled) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setBoolean("gps_switcher_status", enabled);
    }

    /**
     * <p>
     * 返回0，则表示未开启
     * 大于0，表示开启，数值为定时返回的间隔秒数
     */
    public static int getGpsIntervalSeconds() {
        SPHelper spHelper = getSysInfoSP();
        //Note:若sp文件只有开关字段值，没有秒数字段，则直接给一个值10
        boolean openGPS = true;
        // When the switch key exists, its stored value decides; when it is absent, GPS is taken as
        // on.
        if (spHelper.contains("gps_switcher_status")) {
            openGPS = spHelper.getBoolean("gps_switcher_status");
        }
        // When on, the interval key is read with a default of 10; when off, 0 is returned whatever
        // interval is stored. For example, no keys stored gives 10, switch false gives 0, switch
        // true with no interval gives 10, and switch true with interval 30 gives 30.
        int value = openGPS ? spHelper.getInt("gps_switcher_status_122", 10) : 0;
        return value;
    }

    /**
     * <p>
     * 0表示未开启
     * 大于0表示开启，数值为定时返回的间隔秒数
     */
    public static void setGpsIntervalSeconds(int status) {
        // The switch follows the sign of status: a positive value turns it on, while 0 or a
        // negative value turns it off, so the getter then returns 0. The raw status is still
        // stored as the interval. For example, after setting -5, a later
        // setGPSSwitcherStatus(true) alone would make the getter return -5.
        setGPSSwitcherStatus(status > 0);
        getSysInfoSP().setInt("gps_switcher_status_122", status);
    }

    public static boolean getFollowCodecApiSwitcherStatus() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getBoolean("codec_api_switcher_status", false);
    }

    public static void setFollowCodecApiSwitcherStatus(boolean enabled) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setBoolean("codec_api_switcher_status", enabled);
    }

    /**
     * False until the user's choice is stored through setGLInfoUploadingAgreed.
     */
    public static boolean getGLInfoUploadingAgreed() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getBoolean("glinfo_uploading_agreed", false);
    }

    public static void setGLInfoUploadingAgreed(boolean enabled) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setBoolean("glinfo_uploading_agreed", enabled);
    }

    /**
     * 是否只显示一遍是否需要自动切换Shader方式的弹窗
     */
    public static boolean getGLAutoFixNotified() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getBoolean("gl_issue_autofix_notified", false);
    }

    public static void setGLAutoFixNotified(boolean enabled) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setBoolean("gl_issue_autofix_notified", enabled);
    }

    public static boolean getGLAutoFixStarted() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getBoolean("gl_issue_autofix_started", false);
    }

    /**
     * Passing true also resets the diagnose-sent flag to false, so diagnostic info reads as not
     * yet sent for the new attempt; passing false leaves that flag unchanged.
     */
    public static void setGLAutoFixStarted(boolean enabled) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setBoolean("gl_issue_autofix_started", enabled);
        if (enabled) {
            setGLDiagnoseInfoSent(false);
        }
    }

    /**
     * Flags are kept as decimal strings, so 4 becomes "4", and readers of getValidGLShaderFlags
     * must parse them back. Adding to the valid set removes the same flag from the invalid set,
     * keeping the two sets disjoint for flags that pass through the add methods.
     */
    public static void addValidGLShaderFlag(int flag) {
        String value = Integer.toString(flag);
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").addToSet("valid_glshader_flags", value);
        removeInvalidGLShaderFlag(flag);
    }

    /**
     * Removes only from the valid set and does not move the flag to the invalid set, so a flag can
     * end up in neither set.
     */
    public static void removeValidGLShaderFlag(int flag) {
        String value = Integer.toString(flag);
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").removeFromSet("valid_glshader_flags", value);
    }

    public static Set<String> getValidGLShaderFlags() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getSet("valid_glshader_flags");
    }

    /**
     * Mirror of addValidGLShaderFlag: the flag leaves the valid set. The remove helpers never call
     * back into the add methods, so the pair cannot recurse.
     */
    public static void addInvalidGLShaderFlag(int flag) {
        String value = Integer.toString(flag);
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").addToSet("invalid_glshader_flags", value);
        removeValidGLShaderFlag(flag);
    }

    public static void removeInvalidGLShaderFlag(int flag) {
        String value = Integer.toString(flag);
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").removeFromSet("invalid_glshader_flags", value);
    }

    public static Set<String> getInvalidGLShaderFlags() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getSet("invalid_glshader_flags");
    }

    /**
     * Also written with false by setGLAutoFixStarted(true).
     */
    public static void setGLDiagnoseInfoSent(boolean sent) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setBoolean("glDiagnoseInfoSent", sent);
    }

    /**
     * Defaults to true, so nothing reads as pending until setGLAutoFixStarted(true) or an explicit
     * call stores false.
     */
    public static boolean getGLDiagnoseInfoSent() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getBoolean("glDiagnoseInfoSent", true);
    }

    public static boolean getUseSDCardSwitcherStatus() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getBoolean("use_sdcard_switcher_status", false);
    }

    public static void setUseSDCardSwitcherStatus(boolean enabled) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setBoolean("use_sdcard_switcher_status", enabled);
    }

    /**
     * Uses a literal equal to the WatermarkAllowedStatus constant the setter uses; the two must
     * stay identical, or reads and writes would go to different keys.
     */
    public static boolean getWatermarkAllowedStatus() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getBoolean("watermark_allow_status", false);
    }

    private static final String WatermarkAllowedStatus = "watermark_allow_status";

    public static void setWatermarkAllowedStatus(boolean enabled) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setBoolean(WatermarkAllowedStatus, enabled);
    }

    public static boolean getRecordAudioAllowedStatus() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getBoolean("record_audio_allow_status", false);
    }

    public static void setRecordAudioAllowedStatus(boolean enabled) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setBoolean("record_audio_allow_status", enabled);
    }

    /**
     * Returns null when no token was stored.
     */
    public static String getWbAccessToken() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getString("user_wb_access_token", null);
    }

    public static void setWbAccessToken(String token) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setString("user_wb_access_token", token);
    }

    /**
     * Writes only when both the entity and its jsonData are non-null; otherwise the previously
     * stored ad stays. The stored form is jsonData.toString(), which getLastAdEntity turns back
     * into an AdEntity.
     */
    public static void setLastAdEntity(AdEntity entity) {
        if (entity != null && entity.jsonData != null) {
            SPHelper.obtain(ElephantApp.getInstance(), "ad_info").setString("ad_entity_str", entity.jsonData.toString());
        }
    }

    /**
     * Returns null when nothing is stored or the text is empty. Otherwise each call builds a new
     * AdEntity from Util.getJSONObject(str), so separate calls return separate objects.
     */
    public static AdEntity getLastAdEntity() {
        final String str = SPHelper.obtain(ElephantApp.getInstance(), "ad_info").getString("ad_entity_str", null);
        return !Util.isEmpty(str) ? new AdEntity(Util.getJSONObject(str)) : null;
    }

    /**
     * Returns 3 when no mode has been stored.
     */
    public static int getCameraPreviewMode() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getInt("camera_preview_mode", 3);
    }

    public static void setCameraPreviewMode(int mode) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setInt("camera_preview_mode", mode);
    }

    /**
     * Returns 0 until updatePreAppVersionCode first runs; because getAppVersionCode never returns
     * below 1, 0 here means no code was ever recorded.
     */
    public static int getPreAppVersionCode() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getInt("pre_app_version_code", 0);
    }

    /**
     * Overwrites the stored code with the installed one, so a caller comparing the old and new
     * codes must read getPreAppVersionCode before calling this.
     */
    public static void updatePreAppVersionCode() {
        final int verCode = getAppVersionCode(ElephantApp.getInstance());
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setInt("pre_app_version_code", verCode);
    }

    public static boolean getDownloadLowResolutionShown(Context context) {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getBoolean("download_low_resolution_shown", false);
    }

    public static void setDownloadLowResolutionShown(Context context, boolean b) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setBoolean("download_low_resolution_shown", b);
    }

    /**
     * Returns the stored value as is, true when unset; storing false through
     * setWillShowPromptForConnectInstruction turns the prompt off.
     */
    public static boolean willShowPromptForConnectInstruction() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").getBoolean("is_no_prompt_for_connect_instruction", true);
    }

    public static void setWillShowPromptForConnectInstruction(boolean b) {
        SPHelper.obtain(ElephantApp.getInstance(), "systemInfo").setBoolean("is_no_prompt_for_connect_instruction", b);
    }

    /**
     * True until set to false; unlike isFirstRunApp, reading does not change it.
     */
    public static boolean isFirstShootVideoReslution3840() {
        return getSysInfoSP().getBoolean("first_shoot_video_res_3840", true);
    }

    public static void setFirstShootVideoReslution3840(boolean is) {
        getSysInfoSP().setBoolean("first_shoot_video_res_3840", is);
    }

    public static boolean shouldShowRemindWhenUse3840Resolution() {
        return getSysInfoSP().getBoolean("should_show_remind_when_use_3840_resolution", true);
    }

    /**
     * Stores whether the 3840 reminder should appear; an unset key reads true in the getter above.
     */
    public static void enableShowRemindWhenUse3840Resolution(boolean enable) {
        getSysInfoSP().setBoolean("should_show_remind_when_use_3840_resolution", enable);
    }

    /**
     * Off unless enabled through setAutoDownloadWhileCheckingImage.
     */
    public static boolean willAutoDownloadWhileCheckingImage() {
        return getSysInfoSP().getBoolean("auto_download_while_checking_image", false);
    }

    public static void setAutoDownloadWhileCheckingImage(boolean autoDownload) {
        getSysInfoSP().setBoolean("auto_download_while_checking_image", autoDownload);
    }

    /**
     * Shortcut used by many accessors: it obtains the systemInfo store from the application
     * instance, so those methods need no Context parameter.
     */
    private static SPHelper getSysInfoSP() {
        return SPHelper.obtain(ElephantApp.getInstance(), "systemInfo");
    }

    public static boolean completeCompatibilityForStitchField() {
        return getSysInfoSP().getBoolean("complete_compatibility_for_stitch_field", false);
    }

    public static void setCompleteCompatibilityForStitchField(boolean is) {
        getSysInfoSP().setBoolean("complete_compatibility_for_stitch_field", is);
    }

    /**
     * Deferral for the first-connect dialog that lasts only for the process lifetime: it is never
     * written to preferences, so it resets to false whenever the process restarts.
     */
    private static boolean sIsDecideNextTimeRemindForFirstConnectToCameraOrMountedWhiteGraySDCard = false;

    /**
     * Shows only while the persisted key is still true and either no deferral was chosen in this
     * process or ignoreDecideNextTime is set. For example, with the key true and a deferral
     * active, the result is false with ignore false and true with ignore true. Once the key is
     * false, the result is false whatever the arguments.
     */
    public static boolean willShowDialogForFirstConnectToCameraOrMountedWhiteGraySDCard(boolean ignoreDecideNextTime) {
        boolean will = getSysInfoSP().getBoolean("is_first_connect_to_camera", true);
        will = will && (!sIsDecideNextTimeRemindForFirstConnectToCameraOrMountedWhiteGraySDCard || ignoreDecideNextTime);
        return will;
    }

    /**
     * Passing true defers only for the running process and leaves the persisted key untouched.
     * Passing false clears the deferral and stores false, after which the dialog getter returns
     * false on every later launch.
     */
    public static void setFirstConnectToCameraOrMountedWhiteGraySDCard(boolean isDecideNextTime) {
        sIsDecideNextTimeRemindForFirstConnectToCameraOrMountedWhiteGraySDCard = isDecideNextTime;
        if (!isDecideNextTime) {
            getSysInfoSP().setBoolean("is_first_connect_to_camera", false);
        }
    }

    /**
     * Separate deferral for the blacklist SD card dialog, independent of the first-connect flag.
     */
    private static boolean sIsDecideNextTimeForFirstMountedBlacklistSDCard = false;

    /**
     * Same rule as the first-connect check, against its own persisted key.
     */
    public static boolean willShowDialogForFirstMountedBlacklistSDCard(boolean ignoreDecideNextTime) {
        boolean will = getSysInfoSP().getBoolean("is_first_mounted_blacklist_sd_card", true);
        will = will && (!sIsDecideNextTimeForFirstMountedBlacklistSDCard || ignoreDecideNextTime);
        return will;
    }

    /**
     * Same split: true defers until the process restarts, and false stops the dialog for good.
     */
    public static void setFirstMountedBlacklistSDCard(boolean isDecideNextTime) {
        sIsDecideNextTimeForFirstMountedBlacklistSDCard = isDecideNextTime;
        if (!isDecideNextTime) {
            getSysInfoSP().setBoolean("is_first_mounted_blacklist_sd_card", false);
        }
    }

    /**
     * Returns 1 when no ratio has been stored.
     */
    public static int getRecordScreenRatio() {
        return getSysInfoSP().getInt("record_screen_ratio", 1);
    }

    public static void setRecordScreenRatio(int mode) {
        getSysInfoSP().setInt("record_screen_ratio", mode);
    }

    /**
     * On by default, and stored apart from the per-target keys that getPhoneGyroStatus uses.
     */
    public static boolean getPhoneGyroStatusWhileRecording() {
        return getSysInfoSP().getBoolean("record_phone_gyro_status", true);
    }

    public static void setPhoneGyroStatusWhileRecording(boolean on) {
        getSysInfoSP().setBoolean("record_phone_gyro_status", on);
    }

    /**
     * Both consent flags default to false and are stored separately; setting one does not set the
     * other.
     */
    public static boolean getUserAgreementStatus() {
        return getSysInfoSP().getBoolean("user_agreement_status", false);
    }

    public static void setUserAgreementStatus(boolean on) {
        getSysInfoSP().setBoolean("user_agreement_status", on);
    }

    public static boolean getPrivacyPolicyStatus() {
        return getSysInfoSP().getBoolean("privacy_policy_status", false);
    }

    public static void setPrivacyPolicyStatus(boolean on) {
        getSysInfoSP().setBoolean("privacy_policy_status", on);
    }

    /**
     * Key shared by the privacy-dialog getter and setter; the getter reads false until a value is
     * stored.
     */
    private static final String KEY_SHOW_PRIVACY_STUFF_DIALOG_FOR_FIRST_RUN_OR_UPDATE = "show_privacy_stuff_dialog_for_first_run_or_update";

    public static boolean hasShowPrivacyStuffDialogForFirstRunOrUpdate() {
        return getSysInfoSP().getBoolean(KEY_SHOW_PRIVACY_STUFF_DIALOG_FOR_FIRST_RUN_OR_UPDATE, false);
    }

    public static void setShowPrivacyStuffDialogForFirstRunOrUpdate(boolean on) {
        getSysInfoSP().setBoolean(KEY_SHOW_PRIVACY_STUFF_DIALOG_FOR_FIRST_RUN_OR_UPDATE, on);
    }

    /**
     * Opens any named store from the application instance; used for the per-serial easy-password
     * state below.
     */
    private static SPHelper getSpHelper(String name) {
        return SPHelper.obtain(ElephantApp.getInstance(), name);
    }

    /**
     * The serial sn itself is the key inside easy_password_remind_state, so each serial keeps its
     * own flag, which reads true until a value is stored for it.
     */
    public static boolean willShowEasyPasswordDialog(String sn) {
        return getSpHelper("easy_password_remind_state").getBoolean(sn, true);
    }

    public static void setWillShowEasyPasswordDialog(String sn, boolean on) {
        getSpHelper("easy_password_remind_state").setBoolean(sn, on);
    }
}
