package com.amap.api.services.geocoder;

/**
 * Stand-in for the map SDK's reverse-geocode result (the SDK is not served here).
 */
public class RegeocodeResult {
    private final RegeocodeAddress mAddress;

    RegeocodeResult(RegeocodeAddress address) {
        mAddress = address;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return mAddress;
    }
}
