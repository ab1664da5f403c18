/*
 * Holds app-wide state in one shared instance. It keeps a file name and a share platform in
 * memory, and stores cached JSON text for discovery, profile and course data in FileCacheImpl
 * under fixed keys. Setters write strings through the file cache. Getters return the cached text,
 * or null when the key is absent or the cache throws FileCacheException. Course data uses a
 * separate key for each interface language, chosen from MultiLanguageUtil on every read and write.
 */
package module.model;

import bootstrap.appContainer.ElephantApp;
import bootstrap.appContainer.FileCacheImpl;

import foundation.cache.wrapper.FileCacheException;

import module.protocol.ENUM_SHARE_PLATFORM_TYPE;
import module.utils.MultiLanguageUtil;

import org.json.JSONArray;

public class AppDataCenter {

    /**
     * Every constructor call sets this field, so getInstance returns the most recently built
     * AppDataCenter.
     */
    private static AppDataCenter instance;

    /**
     * Defaults to the FRIENDLINE share platform until savePlatForm overrides it. The value is kept
     * in memory only.
     */
    private int mSharePlatForm = ENUM_SHARE_PLATFORM_TYPE.FRIENDLINE.value();

    public static final String DISCOVERY = "discovery";
    public static final String COURSE_CN = "course_cn";
    public static final String COURSE_TW = "course_tw";
    public static final String COURSE_EN = "course_en";
    public static final String PROFILE = "profile";
    public static final String DISCOVERY_LATEST = "discovery_latest";
    public static final String DISCOVERY_RECOMMEND = "discovery_recommend";

    public AppDataCenter() {
        instance = this;
    }

    /**
     * Kept in memory only, unlike the cached data below.
     */
    private String mFileName;

    public static AppDataCenter getInstance() {
        // The first call builds an instance, and its constructor stores itself in instance, so
        // later calls return that same object.
        return instance == null ? new AppDataCenter() : instance;
    }

    public void saveName(String filename) {
        this.mFileName = filename;
    }

    public String readName() {
        return this.mFileName;
    }

    public void savePlatForm(int platForm) {
        this.mSharePlatForm = platForm;
    }

    public int readPlatForm() {
        return this.mSharePlatForm;
    }

    public String getProfileData() {
        try {
            if (FileCacheImpl.getInstance().exists(PROFILE)) {
                return FileCacheImpl.getInstance().get(PROFILE);
            }
        } catch (FileCacheException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setDiscoveriesData(String dataStr) {
        try {
            FileCacheImpl.getInstance().put(DISCOVERY, dataStr);
        } catch (FileCacheException e) {
            e.printStackTrace();
        }
    }

    public void setDiscoveryLatestData(JSONArray dataStr) {
        try {
            // The array is serialized to its JSON text, so it is stored as a string like the other
            // entries.
            String str = dataStr.toString();
            FileCacheImpl.getInstance().put(DISCOVERY_LATEST, str);
        } catch (FileCacheException e) {
            e.printStackTrace();
        }
    }

    public void setDiscoveryRecommendData(JSONArray dataStr) {
        try {
            String str = dataStr.toString();
            FileCacheImpl.getInstance().put(DISCOVERY_RECOMMEND, str);
        } catch (FileCacheException e) {
            e.printStackTrace();
        }
    }

    public String getDiscoveriesData() {
        try {
            if (FileCacheImpl.getInstance().exists(DISCOVERY)) {
                return  FileCacheImpl.getInstance().get(DISCOVERY);
            }
        } catch (FileCacheException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setCourseData(String dataStr) {
        try {
            FileCacheImpl.getInstance().put(getCurseKeyAccordEnv(), dataStr);
        } catch (FileCacheException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the current language to a cache key, for example Tw to course_tw. Any language other
     * than Cn, Tw or En falls back to course_cn.
     */
    private String getCurseKeyAccordEnv() {
        MultiLanguageUtil.EnvLang envLang = MultiLanguageUtil.getCurrentLang(ElephantApp.getInstance());
        String result = COURSE_CN;
        switch (envLang) {
            case Cn:
                result = COURSE_CN;
                break;
            case Tw:
                result = COURSE_TW;
                break;
            case En:
                result = COURSE_EN;
                break;
            default:
                break;
        }

        return result;
    }

    public String getCourseData() {
        try {
            if (FileCacheImpl.getInstance().exists(getCurseKeyAccordEnv())) {
                return  FileCacheImpl.getInstance().get(getCurseKeyAccordEnv());
            }
        } catch (FileCacheException e) {
            e.printStackTrace();
        }

        return null;
    }
}
