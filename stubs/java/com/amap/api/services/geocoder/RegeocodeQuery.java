package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for the map SDK's reverse-geocode query (the SDK is not served here).
 */
public class RegeocodeQuery {
    final LatLonPoint mPoint;

    /**
     * The answer is the point itself, so the radius and the coordinate type change nothing.
     */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        mPoint = point;
    }
}
