/*
 * Shared keys, storage paths and file names, plus an image-name builder. USER_DATA embeds a
 * disk-key hash of the service URL, so user data is kept per API address.
 */
package bootstrap.appContainer;

import foundation.helper.MD5Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserAppConst {
    public static String USER_DATA = "user_data" + MD5Tools.hashKeyForDisk(EnviromentConfig.serviceUrl());
    public static String APP_DATA = "app_data" ;
    public static final String CACHE_DOWNLOAD_APK = "MadV/download/apk";
    public static final String CACHE_DOWNLOAD_BIN = "MadV/download/bin";

    public static final String SDK_BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";

    public static final String HARDWARE_UPDATE_PATH = "/tmp/FL0/MadvSysFW.zip";
    public static  final String HARDWARE_UPDATE_NAME = "MadvSysFW.zip";
    public static final String REMOTER_UPDATE_PATH="/tmp/SD0/update/rc_firmware.bin";
    public static final String REMOTER_UPDATE_NAME = "rc_firmware.bin";

    public static final String LAST_CHECK_VERSION_TIME = "last_check_version_time";


    // 所有sharedpreference SETTING_SystemInfo保持中的key,勿修改
    public static final String GUIDE = "guide";
    public static final String SYSTEM_SETTING = "settings";
    public static final String SYSTEM_INFO = "systemInfo";
    public static final String USER = "user";
    public static final String PHOTO_PATH = "photo_path";


    /**
     * Builds IMG_ plus local time as yyyyMMdd_HHmmss plus .jpg. Because the format stops at
     * seconds, two calls within one second return the same name. A fresh formatter per call keeps
     * threads from sharing one.
     */
    public static String imageName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        String date1 = dateFormat.format(date);
        String imageName = "IMG_" + date1 + ".jpg";
        return imageName;
    }

    /**
     * Recomputes USER_DATA, which is otherwise fixed when the class loads, so the key follows a
     * changed service URL.
     */
    public static void init() {
        USER_DATA = "user_data" + MD5Tools.hashKeyForDisk(EnviromentConfig.serviceUrl());
    }
}
