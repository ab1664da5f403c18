package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the map SDK's location client (the SDK and its location service are not served
 * here). While started it reports, on the main thread at once and then at the option's interval,
 * the fix of the madv.location setting ("lat,lon"); with the setting unset or unreadable it
 * reports an AMapLocation carrying ERROR_CODE_NO_FIX.
 */
public class AMapLocationClient {
    private static final String LOCATION = System.getProperty("madv.location");

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private AMapLocationListener mListener;
    private boolean mStarted;

    private final Runnable mReport = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            if (mListener != null) {
                mListener.onLocationChanged(currentLocation());
            }
            mHandler.postDelayed(this, mOption.mInterval);
        }
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    public void startLocation() {
        if (!mStarted) {
            mStarted = true;
            mHandler.post(mReport);
        }
    }

    public void stopLocation() {
        mStarted = false;
        mHandler.removeCallbacks(mReport);
    }

    public boolean isStarted() {
        return mStarted;
    }

    private static AMapLocation currentLocation() {
        String[] parts = LOCATION == null ? new String[0] : LOCATION.split(",");
        if (parts.length == 2) {
            try {
                double latitude = Double.parseDouble(parts[0].trim());
                double longitude = Double.parseDouble(parts[1].trim());
                AMapLocation location = new AMapLocation("setting", 0);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setTime(System.currentTimeMillis());
                return location;
            } catch (NumberFormatException e) {
                // an unreadable setting counts as no fix
            }
        }
        return new AMapLocation("setting", AMapLocation.ERROR_CODE_NO_FIX);
    }
}
