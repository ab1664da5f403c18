package com.amap.api.services.geocoder;

/**
 * Stand-in for the map SDK's reverse-geocoded address (the SDK is not served here).
 */
public class RegeocodeAddress {
    private final String mFormatAddress;

    RegeocodeAddress(String formatAddress) {
        mFormatAddress = formatAddress;
    }

    public String getFormatAddress() {
        return mFormatAddress;
    }
}
