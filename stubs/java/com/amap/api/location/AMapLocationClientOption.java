package com.amap.api.location;

/**
 * Stand-in for the map SDK's location options (the SDK is not served here): how often a started
 * client reports.
 */
public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    long mInterval = 2000;

    /**
     * The fix comes from a setting, so every mode is as accurate.
     */
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        mInterval = interval;
        return this;
    }
}
