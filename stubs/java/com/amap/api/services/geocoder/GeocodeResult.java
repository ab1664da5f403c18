package com.amap.api.services.geocoder;

/**
 * Stand-in for the map SDK's forward-geocode result (the SDK is not served here); the stand-in
 * only answers reverse-geocode queries, so none is ever made.
 */
public class GeocodeResult {
}
