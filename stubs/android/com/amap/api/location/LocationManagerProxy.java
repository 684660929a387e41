// Stand-in for the AMap location v1 API's LocationManagerProxy (no served AMap version has it): hands
// requests on to Android's LocationManager and its fixes back as AMapLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

	private static final String TAG = "LocationManagerProxy";

	private final LocationManager mLocationManager;
	private boolean mGpsEnable = true;
	private final Map<AMapLocationListener, List<LocationListener>> mForwarders = new HashMap<AMapLocationListener, List<LocationListener>>();

	private LocationManagerProxy(Context context) {
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A new proxy each call; one that was destroyed stays unused. */
	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** With GPS enabled (the default), a network request listens to GPS as well. */
	public void setGpsEnable(boolean enable) {
		mGpsEnable = enable;
	}

	/**
	 * Listens to Android's GPS provider for MapABCGps, or to its network provider (and GPS when
	 * enabled) for AMapNetwork; fixes arrive on the main thread. Time in ms, distance in metres.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		removeUpdates(listener);
		List<String> providers = new ArrayList<String>();
		if (LocationProviderProxy.MapABCGps.equals(provider)) {
			providers.add(LocationManager.GPS_PROVIDER);
		} else {
			providers.add(LocationManager.NETWORK_PROVIDER);
			if (mGpsEnable) {
				providers.add(LocationManager.GPS_PROVIDER);
			}
		}
		List<LocationListener> forwarders = new ArrayList<LocationListener>();
		for (String androidProvider : providers) {
			LocationListener forwarder = new Forwarder(listener, androidProvider);
			try {
				mLocationManager.requestLocationUpdates(androidProvider, minTime, minDistance, forwarder,
						Looper.getMainLooper());
				forwarders.add(forwarder);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "no provider " + androidProvider, e);
			} catch (SecurityException e) {
				Log.w(TAG, "no location permission for " + androidProvider, e);
			}
		}
		mForwarders.put(listener, forwarders);
	}

	public void removeUpdates(AMapLocationListener listener) {
		List<LocationListener> forwarders = mForwarders.remove(listener);
		if (forwarders != null) {
			for (LocationListener forwarder : forwarders) {
				mLocationManager.removeUpdates(forwarder);
			}
		}
	}

	public void destroy() {
		for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(mForwarders.keySet())) {
			removeUpdates(listener);
		}
	}

	/** Hands one Android provider's fixes to the listener as AMapLocation named by that provider. */
	private static class Forwarder implements LocationListener {

		private final AMapLocationListener mListener;
		private final String mProvider;

		Forwarder(AMapLocationListener listener, String provider) {
			mListener = listener;
			mProvider = provider;
		}

		public void onLocationChanged(Location location) {
			AMapLocation aMapLocation = new AMapLocation(location);
			aMapLocation.setProvider(mProvider);
			mListener.onLocationChanged(aMapLocation);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			mListener.onStatusChanged(provider, status, extras);
		}

		public void onProviderEnabled(String provider) {
			mListener.onProviderEnabled(provider);
		}

		public void onProviderDisabled(String provider) {
			mListener.onProviderDisabled(provider);
		}
	}
}
