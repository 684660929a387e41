/*
 * Adapts the AMap location manager to MapOperateProxy: configMap stores mode, time and distance,
 * startLocate requests updates with a provider picked from the mode, and the AMapLocation callback
 * converts successful fixes into MapLocation objects for the listener. stopLocate destroys and
 * clears the manager, so startLocate fetches a fresh one; configMap must precede startLocate
 * because the mode switch throws on null.
 */
package cn.zalvazo.map.api.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;

/**
 * 高德地图 位置服务类实现类
 * 
 * 
 */
public class GaoDeMapImpl implements MapOperateProxy, AMapLocationListener {

	private LocationManagerProxy mLocationManagerProxy;
	private Context context;
	private LocationType locationType;
	private long intervalTime;
	private long intervalDistance;
	private MapLocationListener mapLocationListener;

	public GaoDeMapImpl(Context context, MapLocationListener mapLocationListener) {
		this.context = context;
		this.mapLocationListener = mapLocationListener;
		mLocationManagerProxy = LocationManagerProxy.getInstance(context);
	}

	@Override
	public void configMap(LocationType locationType, long intervalTime, long intervalDistance) {
		this.locationType = locationType;
		this.intervalTime = intervalTime;
		this.intervalDistance = intervalDistance;
	}

	@Override
	public void startLocate() {
		// Any earlier request is removed and its manager destroyed before a new one is made.
		if (mLocationManagerProxy != null)
			stopLocate();
		mLocationManagerProxy = LocationManagerProxy.getInstance(context);

		// NET_LOACTION uses the network provider with GPS turned off, GPS_LOCATION uses the GPS
		// provider, and MULTY_LOCATON keeps the network provider without disabling GPS.
		String provider = LocationProviderProxy.AMapNetwork;
		switch (locationType) {
		case NET_LOACTION: {
			mLocationManagerProxy.setGpsEnable(false);
			break;
		}
		case GPS_LOCATION: {
			provider = LocationProviderProxy.MapABCGps;
			break;
		}
		case MULTY_LOCATON: {
			break;
		}
		}

		// intervalTime is in milliseconds and intervalDistance in meters, as LbsManager passes
		// them, for example 30000 and 5 by default.
		mLocationManagerProxy.requestLocationData(provider, intervalTime, intervalDistance, this);
	}

	@Override
	public void stopLocate() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
			mLocationManagerProxy = null;
		}
	}

	/**
	 * The plain Android callbacks do nothing; fixes arrive only through the AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only fixes whose error code is 0 are logged and forwarded.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			Log.i("Test", GaoDeMapImpl.class.getSimpleName() + " - " + locationType + "  " + amapLocation.getProvider()
					+ "  latitude: " + amapLocation.getLatitude() + "  longitude: " + amapLocation.getLongitude() + "  speed: "
					+ amapLocation.getSpeed());

			if (mapLocationListener != null) {
				MapLocation mapLocation = new MapLocation();
				mapLocation.setAccuracy(amapLocation.getAccuracy());
				mapLocation.setAddress(amapLocation.getAddress());
				mapLocation.setLatitude(amapLocation.getLatitude());
				mapLocation.setLongitude(amapLocation.getLongitude());
				mapLocation.setMapProvider(MapProvider.GAODE_MAP);
				mapLocation.setTime(System.currentTimeMillis());
				mapLocation.setSpeed(amapLocation.getSpeed());

				// The provider string is mapped back to a LocationType; any provider other than
				// network or GPS is reported as MULTY_LOCATON.
				if (amapLocation.getProvider().equals(LocationProviderProxy.AMapNetwork)) {
					mapLocation.setLocationType(LocationType.NET_LOACTION);
				} else if (amapLocation.getProvider().equals(LocationProviderProxy.MapABCGps)) {
					mapLocation.setLocationType(LocationType.GPS_LOCATION);
				} else {
					mapLocation.setLocationType(LocationType.MULTY_LOCATON);
				}

				mapLocationListener.onLocationChanged(mapLocation);
			}
		}
	}

}
