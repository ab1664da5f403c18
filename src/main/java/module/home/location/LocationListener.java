/*
 * Fans each AMap location fix out to a list of registered callbacks, which is created on the first
 * registration.
 */
package module.home.location;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;

/** 位置更新回调接口 */
public class LocationListener implements AMapLocationListener {
	
	private ArrayList<LocationCallback> mLocationCallbacks = null;

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Returns early when nothing has registered yet or the list has been emptied.
		if (null == mLocationCallbacks 
				|| 0 >= mLocationCallbacks.size()) {
			return;
		}
		
		for (LocationCallback callback : mLocationCallbacks) {
			callback.onReceiveLocation(aMapLocation);
		}
	}
	
	public void registerCallback(LocationCallback callback) {
		if (null == callback) {
			return;
		}
		
		if (null == mLocationCallbacks) {
			mLocationCallbacks = new ArrayList<LocationCallback>();
		}
		
		// Duplicate registrations are ignored, so each callback receives a given fix once.
		if (!mLocationCallbacks.contains(callback)) {
			mLocationCallbacks.add(callback);
		}
	}
	
	public void unregisterCallback(LocationCallback callback) {
		// Null, unknown or already-removed callbacks are ignored without error.
		if (null == callback 
				|| null == mLocationCallbacks
				|| !mLocationCallbacks.contains(callback)) {
			return;
		}
		
		mLocationCallbacks.remove(callback);
	}
	
	public void clearCallback() {
		if (null != mLocationCallbacks) {
			mLocationCallbacks.clear();
		}
	}

	public interface LocationCallback {
		
		public void onReceiveLocation(AMapLocation aMapLocation);
	}
}
