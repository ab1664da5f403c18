package com.amap.api.location;

/**
 * Stand-in for the map SDK's location listener (the SDK is not served here).
 */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation aMapLocation);
}
