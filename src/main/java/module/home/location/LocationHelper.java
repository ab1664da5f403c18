/*
 * Wraps the AMap location client as a shared helper. One client and one LocationListener are
 * created together, and callers register callbacks on that listener to receive fixes. A caller
 * sets options with initLocation, then startLocation attaches the listener and starts the client;
 * stopLocation detaches and stops it but keeps the callbacks, while stopLocationClearCallback also
 * drops them. fetchLocation separately turns a latitude and longitude into an address through an
 * asynchronous reverse-geocode search, and two static helpers turn a 24-byte buffer of three
 * rationals into decimal degrees.
 */
package module.home.location;

import bootstrap.appContainer.ElephantApp;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import foundation.activeandroid.util.Log;

import java.lang.ref.WeakReference;

import uikit.component.Util;

public class LocationHelper {

    public AMapLocationClient mLocationClient;
    public LocationListener mLocationListener;
    private static LocationHelper instance = null;

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating one.
     */
    public static LocationHelper getInstance() {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper();
                }
            }
        }
        return instance;
    }

    public LocationHelper() {
        mLocationClient = new AMapLocationClient(ElephantApp.getInstance().getApplicationContext());
        mLocationListener = new LocationListener();
    }

    // 设置初始定位
    public LocationHelper initLocation() {
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位间隔10秒
        mLocationOption.setInterval(10 * 1000);
        mLocationClient.setLocationOption(mLocationOption);
        return this;
    }

    public LocationHelper initLocation(int duration) {
        // A running client is stopped before its options are replaced, but it is not restarted;
        // call startLocation afterwards.
        if (mLocationClient.isStarted()) {
            mLocationClient.stopLocation();
        }
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置duration秒
        mLocationOption.setInterval(duration * 1000);
        mLocationClient.setLocationOption(mLocationOption);
        return this;
    }

    public void registerLocationCallback(LocationListener.LocationCallback callback) {
        if (null != mLocationListener) {
            mLocationListener.registerCallback(callback);
        }
    }

    public void unregisterLocationCallback(LocationListener.LocationCallback callback) {
        if (null != mLocationListener) {
            mLocationListener.unregisterCallback(callback);
        }
    }

    public void startLocation() {
        if (this.mLocationClient != null) {
            // The listener is attached again on each start, because stopLocation detaches it.
            this.mLocationClient.setLocationListener(mLocationListener);
            this.mLocationClient.startLocation();
        }
    }

    public void stopLocation() {
        if (this.mLocationClient != null) {
            this.mLocationClient.unRegisterLocationListener(mLocationListener);
            this.mLocationClient.stopLocation();
        }
    }

    public void stopLocationClearCallback() {
        if (this.mLocationClient != null) {
            // Unlike stopLocation, this empties the callback list, so a later startLocation
            // notifies nobody until callbacks are registered again.
            this.mLocationListener.clearCallback();
            this.mLocationClient.unRegisterLocationListener(mLocationListener);
            this.mLocationClient.stopLocation();
        }
    }


    public void fetchLocation(double latitude, double longitude, OnFetchLocationListener listener) {
        final LatLonPoint point = new LatLonPoint(latitude, longitude);
        // The listener is held weakly so a pending search does not keep it alive; if it has been
        // collected, the result is only logged.
        final WeakReference<OnFetchLocationListener> weakReference = new WeakReference<>(listener);
        GeocodeSearch search = new GeocodeSearch(ElephantApp.getInstance().getApplicationContext());
        search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                OnFetchLocationListener l = weakReference.get();
                String address = null;
                // address stays null when the search returns no result or no address, and the
                // listener is still called with null.
                if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
                    address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                }
                if (l != null) {
                    l.onFetch(point, address);
                }
                Log.e("Locator", address);
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                Log.e("Locator");
            }
        });
        // Reverse-geocodes around the point with a radius of 200 using AMap coordinates; the
        // answer arrives later in onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(point, 200, GeocodeSearch.AMAP);
        search.getFromLocationAsyn(query);
    }

    public interface OnFetchLocationListener {
        void onFetch(LatLonPoint point, String location);
    }

    // Converts three rational values (degrees, minutes, seconds) into decimal degrees
    public static float convertToFloat(byte[] _24ByteBuf) {
        // Offsets 0, 8 and 16 hold degrees, minutes and seconds; the buffer needs at least 24
        // bytes or arraycopy throws.
        float degree = convertToFloatFromDividedByte(_24ByteBuf, 0);
        float minute = convertToFloatFromDividedByte(_24ByteBuf, 8);
        float second = convertToFloatFromDividedByte(_24ByteBuf, 16);
        // For example, rationals 30/1, 15/1 and 36/1 give 30 + 15/60 + 36/3600 = 30.26.
        float result = 1.0f * degree + 1.0f * minute / 60 + second / 3600;
        return result;
    }

    public static float convertToFloatFromDividedByte(byte[] byteBuf, int offset) {
        byte[] _8ByteBuf = new byte[8];
        System.arraycopy(byteBuf, offset, _8ByteBuf, 0, 8);
        // The result is an int read at offset 0 divided by an int read at offset 4, in float; a
        // zero denominator yields Infinity or NaN rather than an exception.
        int pre = Util.byteArrayToInt(_8ByteBuf, 0, false);
        int last = Util.byteArrayToInt(_8ByteBuf, 4, false);
        float result = 1.0f * pre / last;
        return result;
    }
}
