package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

/**
 * Stand-in for the map SDK's geocoder (the SDK and its search service are not served here). A
 * reverse-geocode answer is the point written out, e.g. "39.90420° N, 116.40740° E", delivered on
 * the main thread with code SUCCESS; a point off the globe gets a null result and
 * INVALID_PARAMETER.
 */
public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final int SUCCESS = 1000;
    public static final int INVALID_PARAMETER = 1901;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener mListener;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode);

        void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode);
    }

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        mListener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint point = query.mPoint;
        double lat = point == null ? Double.NaN : point.getLatitude();
        double lon = point == null ? Double.NaN : point.getLongitude();
        final boolean valid = Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
        final RegeocodeResult result = valid ? new RegeocodeResult(new RegeocodeAddress(String.format(Locale.US,
                "%.5f° %s, %.5f° %s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E"))) : null;
        final OnGeocodeSearchListener listener = mListener;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, valid ? SUCCESS : INVALID_PARAMETER);
                }
            }
        });
    }
}
