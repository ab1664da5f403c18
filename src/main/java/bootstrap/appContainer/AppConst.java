/*
 * Central holder for app-wide settings: a log tag and debug switch, three PEM certificate strings,
 * the release type that carries the API base URL, per-language help and legal page addresses, a
 * timestamped file-name helper and feature switches. The final constants are fixed when compiled,
 * while the non-final statics are plain mutable globals that any code can reassign at runtime. No
 * method here keeps state between calls, so nothing depends on call order.
 */
package bootstrap.appContainer;

import java.text.SimpleDateFormat;
import java.util.Date;

import module.utils.MultiLanguageUtil;

public class AppConst {

    /**
     * Public static final String fields are compile-time constants, so classes that use them hold
     * a copy of the value and must be recompiled if it changes.
     */
    public static final String TAG = "elephant";

    //debug config
    public static Boolean DEBUG = false;

    /**
     * The certificate is stored as PEM text. Every line ends with an explicit newline, so the
     * BEGIN and END markers and the base64 lines stay on separate lines. Changing any character or
     * line break inside the body changes the encoded certificate.
     */
    public static final String SSL_CER = "-----BEGIN CERTIFICATE-----\n" +
            "MIICdzCCAeACCQDO8yiPZIYtJDANBgkqhkiG9w0BAQsFADCBgDELMAkGA1UEBhMC\n" +
            "Q04xEDAOBgNVBAgMB0JlaWppbmcxEDAOBgNVBAcMB0JlaWppbmcxDTALBgNVBAoM\n" +
            "BG1hZHYxCzAJBgNVBAsMAklUMQ0wCwYDVQQDDARtYWR2MSIwIAYJKoZIhvcNAQkB\n" +
            "FhNzdXBwb3J0QG1hZHYzNjAuY29tMB4XDTE4MDUxMTE5MjcwNVoXDTI4MDUwODE5\n" +
            "MjcwNVowfzELMAkGA1UEBhMCQ04xEDAOBgNVBAgMB0JlaWppbmcxEDAOBgNVBAcM\n" +
            "B0JlaWppbmcxDDAKBgNVBAoMA3N2MTEMMAoGA1UECwwDc3YxMQwwCgYDVQQDDANz\n" +
            "djExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAbWFkdjM2MC5jb20wgZ8wDQYJKoZI\n" +
            "hvcNAQEBBQADgY0AMIGJAoGBAOFkBcFoMjW/IElhvgvn30SB21YGTHj+NPL4KlpK\n" +
            "PEWLL1q1rwQ0V80OsuohlVAx0Vun9chUW5YB84c1MgCUnfiTnmAzEp7goz8TLILl\n" +
            "WpDoGo+1yV4VSWq7PvD1d+mDYnlD5BNS0DoLnA6hvpYaE97P7k/7NNqOKk19jNtg\n" +
            "ZaB1AgMBAAEwDQYJKoZIhvcNAQELBQADgYEAEN7uRrXmKlSjlczqSp53iz1O0MfO\n" +
            "xGWxF9vhvGUC3Tt/vmGOEnYXD9xVFDuLjAaw7pG1+9j8tV3E7xFhYnlLMIM56PZa\n" +
            "V4unPuHsXCTGf/Mg4Nu3sGW1Bdchey96zBpiO7kgBpf4EwQwVrSUBgnn0sUtjuTy\n" +
            "QcXUwRJ/vg+MXsw=\n" +
            "-----END CERTIFICATE-----\n";

    /**
     * A second PEM certificate in the same line-per-string layout. The base64 body must be kept
     * exactly as written.
     */
    public static final String SSL_CER_CAMERA =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIID0TCCArmgAwIBAgIJANtp8+q2SgHYMA0GCSqGSIb3DQEBBQUAMH8xCzAJBgNV\n" +
            "BAYTAkNOMQswCQYDVQQIDAJCSjELMAkGA1UEBwwCQkoxDTALBgNVBAoMBE1BRFYx\n" +
            "CzAJBgNVBAsMAklUMRUwEwYDVQQDDAwxOTIuMTY4LjQyLjExIzAhBgkqhkiG9w0B\n" +
            "CQEWFGRvbmcucWl1QG1hZHYzNjAuY29tMB4XDTE4MDUxMjA4MTgxOVoXDTI4MDUw\n" +
            "OTA4MTgxOVowfzELMAkGA1UEBhMCQ04xCzAJBgNVBAgMAkJKMQswCQYDVQQHDAJC\n" +
            "SjENMAsGA1UECgwETUFEVjELMAkGA1UECwwCSVQxFTATBgNVBAMMDDE5Mi4xNjgu\n" +
            "NDIuMTEjMCEGCSqGSIb3DQEJARYUZG9uZy5xaXVAbWFkdjM2MC5jb20wggEiMA0G\n" +
            "CSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCxxuAsoHeqJvhm69iWfjgMzrmq+Hqp\n" +
            "9oaaOrl4WRXeGi5K26+5oieNp0ZfVHs8+Whj9zfFnq2ejQMT95pRrpR57puMjMM5\n" +
            "ChTgYLVuYPgiyz4AMzSYsYjTrVwivEOyFUuCa/zNUNhFiNBTkl1nlaBXHnhkkebY\n" +
            "uH9BtZumVYf082K39xFGQfSg+6vIfL6yRmtW3IHXslussigJCDU1hQqT7/J6F9LW\n" +
            "IGprcWlBkM7mjcBLhUshMyJk5RQaqvA3mj2G71kaoIfCE/QLZrWwH9/4gvh5eCCq\n" +
            "ZuNcyKVAax+78w74Ct4h83nzMxpzH2PQqYc2w2MNEBG2s6p2jTiW5vahAgMBAAGj\n" +
            "UDBOMB0GA1UdDgQWBBRPBytqY/I8idsGgXL+6sLjGhuxuTAfBgNVHSMEGDAWgBRP\n" +
            "BytqY/I8idsGgXL+6sLjGhuxuTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUA\n" +
            "A4IBAQCdjiUdsiR+rF4+IJZEUUKWvBcj3ZKjUFOMDZMrKJ+MhhUtZucxUdx+JXwz\n" +
            "Rq/VWwZ6MnfXmY+rurp1qkwrrI9AOhcaRCQV2cfmFL/hcnuju9tB7Uo2z7TLcP2S\n" +
            "ojZ8wGe6v4FWT7k44wP7kI15E5EEhSUI4mb57ktlJPYn6mjF/d12cyk4TP4ROQhO\n" +
            "XSzzTjJB8n0vhFfBy7Z1Zbql1vm6+zurVjelx8DiMe+vw7hC2jmzJDiYDVr+RGQ4\n" +
            "XPkJLJhYisv4ikseeqdjn7lK5/LqmyPXk9NGSfu1i1+T+s2j8ElrGU5fxzOeMQTt\n" +
            "cw2MRmV384LcUNK6JpfGTbap+3w4\n" +
            "-----END CERTIFICATE-----\n";

    /**
     * A third PEM certificate in the same layout. Joining literals with + still gives one
     * compile-time constant, so the text is fixed at build time.
     */
    public static final String SSL_CER_CAMERA_NEW =  "" +
            "-----BEGIN CERTIFICATE-----\n" +
            "MIID9zCCAt+gAwIBAgIBATANBgkqhkiG9w0BAQsFADCBiTELMAkGA1UEBhMCQ04x\n" +
            "EDAOBgNVBAgMB0JlaWppbmcxEDAOBgNVBAcMB0JlaWppbmcxDTALBgNVBAoMBE1B\n" +
            "RFYxCzAJBgNVBAsMAklUMRUwEwYDVQQDDAwxOTIuMTY4LjQyLjExIzAhBgkqhkiG\n" +
            "9w0BCQEWFHhpbi5mZW5nQG1hZHYzNjAuY29tMB4XDTE4MDcxODAxNDk1NFoXDTI4\n" +
            "MDcxNTAxNDk1NFowdzELMAkGA1UEBhMCQ04xEDAOBgNVBAgMB0JlaWppbmcxDTAL\n" +
            "BgNVBAoMBE1BRFYxCzAJBgNVBAsMAklUMRUwEwYDVQQDDAwxOTIuMTY4LjQyLjEx\n" +
            "IzAhBgkqhkiG9w0BCQEWFHhpbi5mZW5nQG1hZHYzNjAuY29tMIIBIjANBgkqhkiG\n" +
            "9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxFj3rZ5pB3BlfGhzJfX+KVmqgZ78/847MrNa\n" +
            "v6szMFZeCPq6LhU3Z3T3E2WyHrF8e+KZ+slUZchqpt6sQIY1uYI7n+NXiQlN0Xyb\n" +
            "j+NDYUYUycMwProK35OI+yUcBB/ph4/SKAhKWuR814YmKEfW+i4DVgHdz7a591xX\n" +
            "Lq7pDVVjTqONajTcLbEQhu1xpvzG/E31D4pDogGKvPAywXnFEwgFY2rG9DiCXrVp\n" +
            "5ZIkoXg0b/tCmAENsYJrsjwciH7DD/uoao0tLEosUxPA5OagPwPsRFdvbnXaiUmW\n" +
            "ZPIfZT5ldTT1EvchJdgF9iO6pY7hKKWSlqzo5clt2PTws0/8AQIDAQABo3sweTAJ\n" +
            "BgNVHRMEAjAAMCwGCWCGSAGG+EIBDQQfFh1PcGVuU1NMIEdlbmVyYXRlZCBDZXJ0\n" +
            "aWZpY2F0ZTAdBgNVHQ4EFgQUKEtrJAgEaEN2aAbwam9/BTZ12m8wHwYDVR0jBBgw\n" +
            "FoAUaQgeVpYsGaYGAnL+RT/7Vtxuh4cwDQYJKoZIhvcNAQELBQADggEBAF3HMEDw\n" +
            "lMTc2Kgr9K/dcJCjIWxm+pp+IPV0QNY3tfJY5aWr8AmUnZkSVgXCic2RfOdlgbuc\n" +
            "ExHv19yh/u/wcPxXECkgM0tIWE4FPfAXd4aiTmDALlDu+vmem8A3Zxg0K70mSHDA\n" +
            "KVO/tjDFegHn9z6vYy2Zu6aochAXw4kRHV4mO7nrtZyLtgcyYBEyui9CfBMXI7cD\n" +
            "dS8MDSTWRjWWwfS1DCB9VO3xpE4NAgEL6blcFUbIH77lnPPrSIDI72ebmqnHfCdO\n" +
            "iHB4M1XHens3/yhl52GYwyVIEmWUwCAkF7roWMyuy443mIkfsEOTEH5S7GvdDTZx\n" +
            "8PX8TGG0xbXpUPo=\n" +
            "-----END CERTIFICATE-----\n";

    /**
     * The constant's argument is evaluated once, when the enum class is initialised. Setting the
     * property after that point has no effect on getApiUrl; without the property, the built-in
     * default address is used.
     */
    public enum ReleaseType {
        // The madv.api.url setting points the app at another backend.
        Mainland(System.getProperty("madv.api.url", "https://api.vendor.example:8999/index.php"))
        ;

        /**
         * Stores the URL that was resolved for this constant.
         */
        ReleaseType(String apiUrl) {
            this.apiUrl = apiUrl;
        }
        String apiUrl;
        /**
         * Returns the URL fixed at enum initialisation and does not read the system property
         * again.
         */
        public String getApiUrl() {
            return apiUrl;
        }
    }

    /**
     * A mutable global that selects the active release. Mainland is the enum's only constant, so
     * this is also the only value it can hold.
     */
    public static ReleaseType sReleaseType = ReleaseType.Mainland;
    /**
     * A mutable global for the server language environment. It starts at
     * MultiLanguageUtil.EnvLang.Cn until some code reassigns it.
     */
    public static MultiLanguageUtil.EnvLang sCurServerEnvLang = MultiLanguageUtil.EnvLang.Cn;

    /**
     * A fixed string constant, inlined into calling classes like the other final String fields.
     */
    public static final String SAMPLE_CAMERA_UUID = "sample_000000";

    /**
     * Terms-of-use and privacy pages come in one pair per language suffix. All of them hard-code
     * the same host and port as H5_URL_PREFIX, so moving the server means editing every entry.
     */
    public static final String SERVER_USER_PROTOCOL_RU = "https://api.vendor.example:8999/html/help/terms_of_use_vendor_ru.html";
    public static final String SERVER_PRIVACY_RU = "https://api.vendor.example:8999/html/help/privacy_policy_vendor_ru.html";
    public static final String SERVER_USER_PROTOCOL_AR = "https://api.vendor.example:8999/html/help/terms_of_use_vendor_ar.html";
    public static final String SERVER_PRIVACY_AR = "https://api.vendor.example:8999/html/help/privacy_policy_vendor_ar.html";
    public static final String SERVER_USER_PROTOCOL_GE = "https://api.vendor.example:8999/html/help/terms_of_use_vendor_ge.html";
    public static final String SERVER_PRIVACY_GE = "https://api.vendor.example:8999/html/help/complex-secret-ge.html";
    public static final String SERVER_USER_PROTOCOL_ES = "https://api.vendor.example:8999/html/help/terms_of_use_vendor_es.html";
    public static final String SERVER_PRIVACY_ES = "https://api.vendor.example:8999/html/help/complex-secret-es.html";
    public static final String SERVER_USER_PROTOCOL_FR = "https://api.vendor.example:8999/html/help/terms_of_use_vendor_fr.html";
    public static final String SERVER_PRIVACY_FR = "https://api.vendor.example:8999/html/help/complex-secret-fr.html";
    public static final String SERVER_USER_PROTOCOL_IT = "https://api.vendor.example:8999/html/help/terms_of_use_vendor_it.html";
    public static final String SERVER_PRIVACY_IT = "https://api.vendor.example:8999/html/help/complex-secret-it.html";
    public static final String SERVER_USER_PROTOCOL_ID = "https://api.vendor.example:8999/html/help/complex-protocol-indonesia.html";
    public static final String SERVER_PRIVACY_ID = "https://api.vendor.example:8999/html/help/complex-secret-indonesia.html";


    /**
     * Because this flag is a compile-time false, the compiler may drop code guarded by it. Turning
     * it on needs a rebuild.
     */
    public static final boolean sShowUnRecommondSDCardDialog = false;

    //h5操作界面的url前缀
    public static final String H5_URL_PREFIX = "https://api.vendor.example:8999/index.php";

    /**
     * Privacy and user-agreement pages each have a default, a _CN and a _CN_TRADITIONAL variant.
     */
    public static final String SERVER_PRIVACY_POLICY =  "https://api.vendor.example:8999/html/help/privacy_policy_vendor.html";
    public static final String SERVER_PRIVACY_POLICY_CN =  "https://api.vendor.example:8999/html/help/complex-secret-cn.html";
    public static final String SERVER_PRIVACY_POLICY_CN_TRADITIONAL =  "https://api.vendor.example:8999/html/help/complex-secret.html";
    public static final String SERVER_USER_AGREEMENT =  "https://api.vendor.example:8999/html/help/terms_of_use_vendor.html";
    public static final String SERVER_USER_AGREEMENT_CN =  "https://api.vendor.example:8999/html/help/about.html";
    public static final String SERVER_USER_AGREEMENT_CN_TRADITIONAL =  "https://api.vendor.example:8999/html/help/complex-protocol.html";
    /**
     * The manual and FAQ pages use a default plus regional variants; only the manual has an _ES
     * entry.
     */
    public static final String SERVER_USER_MANUAL = "https://api.vendor.example:8999/html/help/user_manual.html";
    public static final String SERVER_USER_MANUAL_CN = "https://api.vendor.example:8999/html/help/user_manual_cn.html";
    public static final String SERVER_USER_MANUAL_TW = "https://api.vendor.example:8999/html/help/user_manual_tw.html";
    public static final String SERVER_USER_MANUAL_ES = "https://api.vendor.example:8999/html/help/user-manual_spain.html";
    public static final String SERVER_FAQ = "https://api.vendor.example:8999/html/help/normal_problem.html";
    public static final String SERVER_FAQ_CN = "https://api.vendor.example:8999/html/help/normal_problem_cn.html";
    public static final String SERVER_FAQ_TW = "https://api.vendor.example:8999/html/help/normal_problem_tw.html";
    /**
     * A fixed store page address, separate from the API host.
     */
    public static final String MARKET_LINK = "https://store.example/panorama-camera";

    //fileName
    public static String fileName(String suffix) {
        // A new formatter is built on every call because SimpleDateFormat keeps mutable state and
        // is not thread-safe. The pattern gives 8 date digits, an underscore and 9 time digits
        // down to milliseconds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        // The current time is formatted in the JVM's default time zone. Two calls in the same
        // millisecond with the same suffix return identical names.
        Date d = new Date();
        String s = formatter.format(d);

        // The suffix is appended after a dot without any check. For "jpg" the result is the
        // 18-character stamp plus ".jpg", 22 characters in total. A null suffix becomes the text
        // "null", and a suffix that already starts with a dot produces two dots.
        String fileName=s + "." + suffix;
        return fileName;
    }

    //--------------------------------------------------------
    // 使用配置项

    // 显示经过后期的图片后是否显示编辑按钮
    public static final boolean SHOW_IMG_EDIT_BTN = true;

    // 是否在菜单显示录屏开关
    public static final boolean SHOW_RECORD_SCREEN_BTN = true;

    // debug大内存
    public static final boolean DEBUG_LARGE_IMAGE = true;

    // debug https
    public static final boolean DEBUG_HTTPS = true;

    // 大图编辑是否分块
    public static final boolean WB_SPLIT = false;

    // 分块的阈值尺寸, 超过进行分块
    public static final long WB_THRESHOLD_SIZE = 9 * 1024 * 1024;

    // 分块的阈值w
    public static final int WB_THRESHOLD_W = 4 * 1024;


    // app退出时是否主动断开和相机连接
    public static boolean sDisconnectCameraWhenExitingApp = false;

    // 当相机断开时是否主动结束app
    public static boolean sFinishOnCameraDisconnected = true;

    // 下载需要的最小剩余磁盘空间
    public static long sMinLeftSpaceForDownload = 30 * (1024 * 1024);

    // 是否同时支持QJXJ和MJXJ
    public static boolean sSupportQJXJandMJXJ = true;

    // 拍摄前是否检查硬解能力
    public static boolean sWillCheckDecodeAbilityBeforeShooting = false;
}
