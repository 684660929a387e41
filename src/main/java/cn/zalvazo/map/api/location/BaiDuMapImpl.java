/*
 * Adapts the Baidu location client to MapOperateProxy: configMap stores the mode and interval,
 * startLocate builds client options from them and starts the client, and onReceiveLocation
 * converts each fix into a MapLocation for the listener. configMap must run before startLocate,
 * since a null locationType makes the switch throw.
 */
package cn.zalvazo.map.api.location;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度地图定位实现类
 * 
 */
public class BaiDuMapImpl implements MapOperateProxy, BDLocationListener {

	private Context context;

	private LocationType locationType;

	private long intervalTime;

	private MapLocationListener mapLocationListener;

	private LocationClient locationClient;

	public BaiDuMapImpl(Context context, MapLocationListener mapLocationListener) {
		this.context = context;
		this.mapLocationListener = mapLocationListener;
		// The listener is registered once here; later startLocate calls stop and restart this same
		// client.
		locationClient = new LocationClient(context.getApplicationContext());
		locationClient.registerLocationListener(this);
	}

	@Override
	public void configMap(LocationType locationType, long intervalTime, long intervalDistance) {
		this.locationType = locationType;
		this.intervalTime = intervalTime;
	}

	@Override
	public void startLocate() {
		// Stopping first lets a repeated call apply new options to the client.
		stopLocate();

		// NET_LOACTION and any unlisted type keep Battery_Saving; GPS_LOCATION maps to
		// Device_Sensors and MULTY_LOCATON to Hight_Accuracy.
		LocationClientOption.LocationMode locationMode = LocationClientOption.LocationMode.Battery_Saving;
		switch (locationType) {
		case GPS_LOCATION:
			locationMode = LocationClientOption.LocationMode.Device_Sensors;
			break;
		case MULTY_LOCATON:
			locationMode = LocationClientOption.LocationMode.Hight_Accuracy;
			break;
		case NET_LOACTION:
			break;
		default:
			break;
		}

		LocationClientOption locationClientOption = new LocationClientOption();
		locationClientOption.setLocationMode(locationMode);
		locationClientOption.setCoorType("gcj02");
		// Scan span is in milliseconds; the default 30000 from LbsManager casts unchanged, while
		// values above Integer.MAX_VALUE would wrap.
		locationClientOption.setScanSpan((int) intervalTime);
		locationClientOption.setIsNeedAddress(true);
		locationClient.setLocOption(locationClientOption);
		locationClient.start();
	}

	@Override
	public void stopLocate() {
		locationClient.stop();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location != null) {
			Log.i("Test", BaiDuMapImpl.class.getSimpleName() + " - " + locationType + "  " + location.getLocType()
					+ "  latitude: " + location.getLatitude() + "  longitude: " + location.getLongitude());

			if (mapLocationListener != null) {
				MapLocation mapLocation = new MapLocation();
				mapLocation.setAccuracy(location.getRadius());
				mapLocation.setAddress(location.getAddrStr());
				mapLocation.setLatitude(location.getLatitude());
				mapLocation.setLongitude(location.getLongitude());
				mapLocation.setMapProvider(MapProvider.BAIDU_MAP);
				// The time recorded is the moment of receipt, not a fix time from the SDK.
				mapLocation.setTime(System.currentTimeMillis());

				if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
					mapLocation.setLocationType(LocationType.NET_LOACTION);
				} else if (location.getLocType() == BDLocation.TypeGpsLocation) {
					mapLocation.setLocationType(LocationType.GPS_LOCATION);
				} else {
					// Fix types other than network or GPS are dropped without reaching the
					// listener.
					return;
				}

				mapLocationListener.onLocationChanged(mapLocation);
			}
		}
	}
}
