/*
 * Maps the stored language setting to locales, display names, raw camera resource ids, help-page
 * URLs and an EnvLang region value, and applies the chosen locale to Android resources. The
 * setting is read and written through SystemInfo. Every lookup switches on it, and the "default"
 * type or any unrecognised value follows the system language instead. That system locale is cached
 * in the static defaultLanguage: refreshDefaultLocale fills it when empty, and only
 * initLanguageSetting forces a re-read. The raw-id methods and getCurrentLang read defaultLanguage
 * without refreshing it, so an earlier call must already have filled the cache.
 */
package module.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import bootstrap.appContainer.ElephantApp;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.model.MVCameraDevice;

import foundation.activeandroid.util.Log;
import foundation.helper.SystemInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import module.protocol.LANGUAGE_ITEM;

import uikit.component.Util;

public class MultiLanguageUtil {
    /**
     * Cached device locale, not the app's chosen one. It stays null until refreshDefaultLocale
     * runs, which the constructor, getSettingLocale, getCurrentLocale and initLanguageSetting
     * trigger.
     */
    private static Locale defaultLanguage;
    /**
     * These strings are the stored setting values that every switch below matches. cnType and
     * twType use Android's resource-qualifier spelling.
     */
    public static final String defaultType = "default";
    public static final String cnType = "zh_rCN";
    public static final String twType = "zh_rTW";
    public static final String enType = "en";
    public static final String esType = "es";
    public static final String ruType = "ru";
    /**
     * Held once so that getSettingLocale and getCurrentLocale return the same Spanish and Russian
     * instances on every call.
     */
    private static final Locale LOCALE_ES = new Locale(esType);
    private static final Locale LOCALE_RU = new Locale(ruType);
    /**
     * Holds one entry per selectable setting, in the order the static block adds them. Each entry
     * pairs a display-name string resource with its type value and locale.
     */
    public static List<LANGUAGE_ITEM> languageItemList = new ArrayList<>();


    static {
        // The static block runs at class load, before any refreshDefaultLocale call. The default
        // entry therefore takes defaultLanguage as it stands then and does not follow later
        // refreshes.
        languageItemList.add(new LANGUAGE_ITEM(R.string.with_system_language, defaultType,defaultLanguage));
        languageItemList.add(new LANGUAGE_ITEM(R.string.zh_rCN_language, cnType, Locale.CHINA));
        languageItemList.add(new LANGUAGE_ITEM(R.string.zh_rTW_language,twType, Locale.TAIWAN));
        languageItemList.add(new LANGUAGE_ITEM(R.string.en_language,enType, Locale.ENGLISH));
        languageItemList.add(new LANGUAGE_ITEM(R.string.es_language,esType, new Locale(esType)));
        languageItemList.add(new LANGUAGE_ITEM(R.string.ru_language,ruType, new Locale(ruType)));
    }


    public MultiLanguageUtil() {
        // All other members are static. Constructing an instance only fills the system-locale
        // cache if it is still empty.
        refreshDefaultLocale(ElephantApp.getInstance());
    }


    /**
     * 获取已选择的语言
     *
     * @return
     */
    public static String getLanguageSetting(Context context) {
        return SystemInfo.getCurLanguageSetting(context);
    }

    /**
     * 保存语言设置
     *
     *
     * @param context
     * @param language
     */
    public static void setLanguageSetting(Context context, String language) {
        SystemInfo.setCurLanguageSetting(context, language);
    }


    public static String getLanguageSettingString(Context context) {
        //获取已选择的语言对应的字符串
        String languageString;
        String curLanguage = getLanguageSetting(context);
        // An unknown stored value takes the default branch and shows the same system-language
        // label as defaultType.
        switch (curLanguage) {
            case cnType:
                languageString = context.getString(R.string.zh_rCN_language);
                break;
            case twType:
                languageString = context.getString(R.string.zh_rTW_language);
                break;
            case enType:
                languageString = context.getString(R.string.en_language);
                break;
            case esType:
                languageString = context.getString(R.string.es_language);
                break;
            case ruType:
                languageString = context.getString(R.string.ru_language);
                break;
            case defaultType:
            default:
                languageString = context.getString(R.string.with_system_language);
                break;
        }
        return languageString;
    }

    /**
     * 修改语言配置, 此处使用application的上下文, 进行语言配置
     */
    public static void initLanguageSetting() {
        // Passing true makes refreshDefaultLocale re-read the system locale even when one is
        // already cached, so a changed device language is picked up. After that the cached camera
        // params and settings are cleared and the camera is disconnected.
        refreshDefaultLocale(ElephantApp.getInstance(), true);
        MVCameraDevice.setCameraParamsNull();
        MVCameraDevice.setCameraSettingsNull();
        MVCameraClient.getInstance().disconnectCamera();
    }



    /**
     * 切换app内所有界面语言(会调用 updateConfiguration)
     *
     * @param context
     * @return
     */
    public static Context refreshResources(Context context) {
        // The Configuration held by this context's Resources is modified in place. On N and later,
        // only the non-default branch returns the newly created configuration context. The default
        // branch discards the created context and returns the original one.
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        String curLanguage = getLanguageSetting(context);
        if (defaultType.equals(curLanguage)) {
            configuration.setLocale(defaultLanguage);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(new LocaleList(defaultLanguage));
                context.createConfigurationContext(configuration);
            } else {
                // Before N there is no configuration context. The locale is written into the
                // existing Resources through updateConfiguration, and the same context is
                // returned.
                res.updateConfiguration(configuration, res.getDisplayMetrics());
            }
        } else {
            // getSettingLocale turns the stored type into a locale. For example, "zh_rTW" gives
            // Locale.TAIWAN, so resources resolve against zh-TW qualifiers.
            Locale newLocale = getSettingLocale(context);
            configuration.setLocale(newLocale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(new LocaleList(newLocale));
                context = context.createConfigurationContext(configuration);
            } else {
                res.updateConfiguration(configuration, res.getDisplayMetrics());
            }
        }
        return context;
    }

    /**
     * 设置系统的语言
     *
     * @param context
     */
    public static void setApplicationLanguage(Context context) {
        // This works on the application context's Resources rather than those of the passed
        // context. The final updateConfiguration runs on every API level, after any N-only
        // locale-list changes.
        Resources resources = context.getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        String curLanguage = getLanguageSetting(context);
        if (defaultType.equals(curLanguage)) {
            config.setLocale(defaultLanguage);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocales(new LocaleList(defaultLanguage));
                context.getApplicationContext().createConfigurationContext(config);
            }
        } else {
            Locale locale = getSettingLocale(context);
            config.setLocale(locale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = new LocaleList(locale);
                // Only this non-default branch on N and later replaces the process-wide LocaleList
                // and Locale defaults. getDefaultLocale then returns the chosen locale, not the
                // device one.
                LocaleList.setDefault(localeList);
                config.setLocales(localeList);
                context.getApplicationContext().createConfigurationContext(config);
                Locale.setDefault(locale);
            }
        }
        resources.updateConfiguration(config, dm);
    }

    /**
     * 更新语种(getResources()中修改config,updateConfiguration)
     *
     * @param context
     */
    public static void updateLocale(Context context) {
        // What gets updated depends on refreshResources. On N and later with a non-default
        // setting, this is the new configuration context's Resources; otherwise it is the original
        // context's.
        Context newContext = refreshResources(context);
        Resources res = newContext.getResources();
        Configuration configuration = res.getConfiguration();
        res.updateConfiguration(configuration, res.getDisplayMetrics());
    }

    /**
     * 刷新默认的系统语言
     *
     * @param context
     * @param fresh   是否强制改变
     */
    private static void refreshDefaultLocale(Context context, Boolean... fresh) {
        // Calls without a flag, such as the constructor and getSettingLocale, only fill an empty
        // cache. initLanguageSetting passes true to re-read the locale.
        if (defaultLanguage == null || Util.getFirstObject(fresh, false)) {
            // The system Resources are read, not the app's, so locales this class applies to app
            // resources do not feed into the cache. N and later take the first entry of the locale
            // list; older versions use the single locale field.
            Configuration sysConfig = Resources.getSystem().getConfiguration();
            defaultLanguage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? sysConfig.getLocales().get(0) : sysConfig.locale;
        }
    }

    /**
     * This reads the process default, not the cached defaultLanguage. setApplicationLanguage can
     * overwrite that default with the chosen locale. The context argument is unused.
     */
    public static Locale getDefaultLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return LocaleList.getDefault().get(0);
        else
            return Locale.getDefault();
    }

    /**
     * 获取系统当前的语种
     *
     * @param context
     * @return
     */
    public static Locale getSettingLocale(Context context) {
        // This fills the system-locale cache if it is empty, but the default case below does not
        // use it. That case reads the live process default through getDefaultLocale and falls back
        // to English when that is null.
        refreshDefaultLocale(context);
        Locale destLocale;
        String curLanguage = getLanguageSetting(context);
        switch (curLanguage) {
            case cnType:
                destLocale = Locale.CHINA;
                break;
            case twType:
                destLocale = Locale.TAIWAN;
                break;
            case enType:
                destLocale = Locale.ENGLISH;
                break;
            case esType:
                destLocale = LOCALE_ES;
                break;
            case ruType:
                destLocale = LOCALE_RU;
                break;
            case defaultType:
            default:
                destLocale = getDefaultLocale(context);
                if (destLocale == null) {
                    destLocale = Locale.ENGLISH;
                }
                break;
        }
        return destLocale;
    }

    /**
     *
     * 获取系统当前的语种
     * @param context
     * @return
     */
    public static Locale getCurrentLocale(Context context) {
        // Unlike getSettingLocale, the default case starts from the cached system locale. It keeps
        // that locale only when its language is one the app offers.
        refreshDefaultLocale(context);
        Locale destLocale = defaultLanguage;
        String curLanguage = getLanguageSetting(context);
        switch (curLanguage) {
            case cnType:
                destLocale = Locale.CHINA;
                break;
            case twType:
                destLocale = Locale.TAIWAN;
                break;
            case enType:
                destLocale = Locale.ENGLISH;
                break;
            case esType:
                destLocale = LOCALE_ES;
                break;
            case ruType:
                destLocale = LOCALE_RU;
                break;
            case defaultType:
            default:
                // Tracing the grouping: de_DE is null-free and matches no listed language, so it
                // becomes English. zh_HK has language zh, which stops the first group, so it stays
                // zh_HK. ru_RU fails the final Russian test and also stays.
                if (defaultLanguage == null
                        || (!defaultLanguage.getLanguage().equals(Locale.ENGLISH.getLanguage())
                        && !defaultLanguage.getLanguage().equals(Locale.CHINA.getLanguage())
                        && !defaultLanguage.getLanguage().equals(Locale.TAIWAN.getLanguage())
                        && !defaultLanguage.getLanguage().equals(LOCALE_ES.getLanguage()))
                        && !defaultLanguage.getLanguage().equals(LOCALE_RU.getLanguage()))
                    destLocale = Locale.ENGLISH;
                break;
        }
        // Logs the setting and the resulting locale at error level on every call that yields a
        // non-null locale.
        if (destLocale != null) Log.e("Dev#getCurrentLocale", "curLang =-> " + curLanguage + "_" + destLocale.toString());
        return destLocale;
    }


    /**
     * 参数值映射id：根据已选中的语言,返回对应的camera_settings参数id
     *
     * @param context
     * @return
     */
    public static int getCameraSettingRawID(Context context) {
        // Chooses the localized camera-settings raw file. The English setting and any unsupported
        // system language share the base file.
        int rawID;
        String curLanguage = getLanguageSetting(context);
        switch (curLanguage) {
            case cnType:
                rawID = R.raw.camera_settings_zh_cn;
                break;
            case twType:
                rawID = R.raw.camera_settings_zh_tw;
                break;
            case enType:
                rawID = R.raw.camera_settings;
                break;
            case esType:
                rawID = R.raw.camera_settings_es;
                break;
            case ruType:
                rawID = R.raw.camera_settings_ru;
                break;
            // default is listed with defaultType, so an unrecognised stored value is also resolved
            // from the system language.
            default:
            case defaultType:
                // Reads the cache directly, so defaultLanguage must already be set. For Chinese,
                // only country CN gets the simplified file; zh_TW, zh_HK and other Chinese
                // countries get the traditional one.
                if (defaultLanguage.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                    rawID = R.raw.camera_settings;
                } else if (defaultLanguage.getLanguage().equals(Locale.CHINESE.getLanguage())) {
                    // 是否是中国
                    if (Locale.CHINA.getCountry().equals(defaultLanguage.getCountry())) {
                        rawID = R.raw.camera_settings_zh_cn;
                    } else
                        rawID = R.raw.camera_settings_zh_tw;
                } else if (defaultLanguage.getLanguage().equals(esType)) {
                    rawID = R.raw.camera_settings_es;
                } else if (defaultLanguage.getLanguage().equals(ruType)) {
                    rawID = R.raw.camera_settings_ru;
                }else {
                    rawID = R.raw.camera_settings;
                }
                break;
        }
        return rawID;
    }

    public static int getCameraParamRawID(Context context) {
        // Uses the same selection rule as getCameraSettingRawID, including the Chinese country
        // split and the English fallback, but for the camera mode parameter files.
        int rawID;
        String curLanguage = getLanguageSetting(context);
        switch (curLanguage) {
            case cnType:
                rawID = R.raw.camera_mode_params_zh_cn;
                break;
            case twType:
                rawID = R.raw.camera_mode_params_zh_tw;
                break;
            case enType:
                rawID = R.raw.camera_mode_params;
                break;
            case esType:
                rawID = R.raw.camera_mode_params_es;
                break;
            case ruType:
                rawID = R.raw.camera_mode_params_ru;
                break;
            default:
            case defaultType:
                if (defaultLanguage.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                    rawID = R.raw.camera_mode_params;
                } else if (defaultLanguage.getLanguage().equals(Locale.CHINESE.getLanguage())) {
                    if (Locale.CHINA.getCountry().equals(defaultLanguage.getCountry())) {
                        rawID = R.raw.camera_mode_params_zh_cn;
                    } else
                        rawID = R.raw.camera_mode_params_zh_tw;
                } else if (defaultLanguage.getLanguage().equals(esType)) {
                    rawID = R.raw.camera_mode_params_es;
                } else if (defaultLanguage.getLanguage().equals(ruType)) {
                    rawID = R.raw.camera_mode_params_ru;
                }else {
                    rawID = R.raw.camera_mode_params;
                }
                break;
        }
        return rawID;
    }


    /**
     * application隐私条款
     *
     * @param context
     * @return
     */
    public static String getServerPrivacyItem(Context context) {
        // Page type 4. The other getServer methods use 3 for the user agreement, 2 for the user
        // manual and 1 for the FAQ. The context argument is unused; the language comes from
        // getLang.
        return getH5Url(4);
    }
    /**
     * The base address can be overridden with the JVM system property madv.h5.url; otherwise the
     * built-in default applies. It is fixed once, when the class loads.
     */
    private static final String HOST_URL = System.getProperty("madv.h5.url", "https://h5.vendor.example:8999/index.php");

    private static String getH5Url(int type) {
        // Example: type 4 with the zh_rCN setting produces base?cmd=html&type=4&lang=ZH-CN. The
        // full URL is logged on each call.
        String url = String.format("%s?cmd=html&type=%s&lang=%s", HOST_URL, type, getLang());
        Log.e("Dev#getH5Url", url);
        return url;
    }

    public static String getLang() {
        // This uses getSettingLocale, so an unknown setting follows the live system locale.
        Locale locale = getSettingLocale(ElephantApp.getInstance());
        // Language and country are joined and upper-cased. zh_TW gives ZH-TW, but Locale.ENGLISH
        // has no country, so the English setting gives EN- with a trailing hyphen.
        return String.format("%s-%s", locale.getLanguage(), locale.getCountry()).toUpperCase();

    }

    /**
     * application用户协议
     *
     * @param context
     * @return
     */
    public static String getServerUserAgreement(Context context) {
        return getH5Url(3);

    }

    /**
     * application User Manual
     *
     * @param context
     * @return
     */
    public static String getServerUserManualUrl(Context context) {
        return getH5Url(2);

    }

    /**
     * application Faq
     *
     * @param context
     * @return
     */
    public static String getServerFaqUrl(Context context) {
        return getH5Url(1);

    }

    /**
     * Each is helper compares getCurrentLang's result, so they all share its system-language
     * fallback. With the default setting on a zh_SG device, only isCnTW is true.
     */
    public static boolean isCnTW(Context context) {
        return getCurrentLang(context) == EnvLang.Tw;
    }

    public static boolean isCn(Context context) {
        return getCurrentLang(context) == EnvLang.Cn;
    }

    public static boolean isEn(Context context) {
        return getCurrentLang(context) == EnvLang.En;
    }
    public static boolean isID(Context context) {
        return getCurrentLang(context) == EnvLang.Id;
    }

    public static boolean isEs(Context context) {
        return getCurrentLang(context) == EnvLang.Es;
    }


    public static boolean isRu(Context context) {
        return getCurrentLang(context) == EnvLang.Ru;
    }

    public static boolean isAr(Context context){
        return getCurrentLang(context) == EnvLang.Ar;
    }

    public static boolean isGe(Context context) {
        return getCurrentLang(context) == EnvLang.Ge;
    }

    public static boolean isFr(Context context) {
        return getCurrentLang(context) == EnvLang.Fr;
    }

    public static boolean isIt(Context context) {
        return getCurrentLang(context) == EnvLang.It;
    }

    /**
     * Explicit settings map one-to-one. The default type or any unknown value is resolved from the
     * cached system locale, which must already be set.
     */
    public static EnvLang getCurrentLang(Context context) {
        EnvLang lang;
        String curLanguage = getLanguageSetting(context);
            switch (curLanguage) {
                case cnType:
                    lang = EnvLang.Cn;
                    break;
                case twType:
                    lang = EnvLang.Tw;
                    break;
                case enType:
                    lang = EnvLang.En;
                    break;
                case esType:
                    lang = EnvLang.Es;
                    break;
                case ruType:
                    lang = EnvLang.Ru;
                    break;
                case defaultType:
                default:
                    // Checks run in this order: English; Chinese, split by country (CN to Cn,
                    // others to Tw); Spanish; Russian. Then the exact language-and-country pairs
                    // in_ID, de_DE, fr_FR and it_IT are tested, and anything else becomes En. For
                    // example, de_AT gives En because only Germany maps to Ge.
                    lang = defaultLanguage.getLanguage().equals(Locale.ENGLISH.getLanguage()) ? EnvLang.En :
                            (defaultLanguage.getLanguage().equals(Locale.CHINESE.getLanguage()) ? (Locale.CHINA.getCountry().equals(defaultLanguage.getCountry()) ? EnvLang.Cn : EnvLang.Tw) :
                                    (defaultLanguage.getLanguage().equals(esType) ? EnvLang.Es :
                                            (defaultLanguage.getLanguage().equals(ruType) ? EnvLang.Ru : (defaultLanguage.getCountry().equalsIgnoreCase("ID") && defaultLanguage.getLanguage().equalsIgnoreCase("in") ? EnvLang.Id :
                                                    (defaultLanguage.getCountry().equalsIgnoreCase(Locale.GERMANY.getCountry()) && defaultLanguage.getLanguage().equalsIgnoreCase(Locale.GERMAN.getLanguage()) ? EnvLang.Ge :
                                                                                (defaultLanguage.getCountry().equalsIgnoreCase(Locale.FRANCE.getCountry()) && defaultLanguage.getLanguage().equalsIgnoreCase(Locale.FRENCH.getLanguage()) ? EnvLang.Fr :
                                                                                         (defaultLanguage.getCountry().equalsIgnoreCase(Locale.ITALY.getCountry()) && defaultLanguage.getLanguage().equalsIgnoreCase(Locale.ITALIAN.getLanguage()) ? EnvLang.It :
                                                                                                 EnvLang.En)) )
                                            )
                                    )
                            )
                    );
                    break;
            }
        return lang;
    }


    /**
     * Each language carries a code string read through getCode. Cn and Tw each have their own
     * code, while every other constant shares a single common code.
     */
    public enum EnvLang {
        Cn("local"),
        Tw("singapore"),
        En("out"),
        Es("out"),
        Ru("out"),
        Id("out"),
        Ge("out"),
        Fr("out"),
        It("out"),
        Ar("out");
        String code;

        EnvLang(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
