package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the map SDK's location fix (the SDK and its location service are not served
 * here): a Location, or an error code when there is no fix.
 */
public class AMapLocation extends Location {
    /** The error code of a location request that found no fix. */
    public static final int ERROR_CODE_NO_FIX = 12;

    private final int mErrorCode;

    public AMapLocation(String provider, int errorCode) {
        super(provider);
        mErrorCode = errorCode;
    }

    /** 0 for a fix. */
    public int getErrorCode() {
        return mErrorCode;
    }
}
