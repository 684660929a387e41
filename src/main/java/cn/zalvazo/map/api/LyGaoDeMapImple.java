package cn.zalvazo.map.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;

import cn.zalvazo.map.api.location.GaoDeMapImpl;
import cn.zalvazo.map.api.location.LocationType;
import cn.zalvazo.map.api.location.MapLocation;
import cn.zalvazo.map.api.location.MapLocationListener;
import cn.zalvazo.map.api.location.MapOperateProxy;

/**
 * 高德地图 显示实现类. Drives a maps2d MapView through the activity lifecycle, and shows the user's
 * position on it with fixes from GaoDeMapImpl, the location service of the same map.
 */
public class LyGaoDeMapImple extends LyMapProxy implements LocationSource, MapLocationListener {

	private static final String TAG = LyGaoDeMapImple.class.getSimpleName();

	/**
	 * 显示我的位置时位置更新的间隔时间, 单位：毫秒
	 */
	private static final long MY_LOCATION_INTERVAL_TIME = 2000;

	/**
	 * 显示我的位置时位置更新的间隔距离, 单位：米
	 */
	private static final long MY_LOCATION_INTERVAL_DISTANCE = 10;

	private Context mContext;

	private MapView mMapView;

	private AMap mAMap;

	/**
	 * Created when the map asks for positions (activate) and dropped when it stops (deactivate).
	 */
	private MapOperateProxy mLocationProxy;

	private OnLocationChangedListener mOnLocationChangedListener;

	public LyGaoDeMapImple(Context context) {
		this.mContext = context;
	}

	/**
	 * The view must be a com.amap.api.maps2d.MapView, usually the one from the fragment's layout.
	 */
	@Override
	public void initMapView(View mapView) {
		mMapView = (MapView) mapView;
		mAMap = mMapView.getMap();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (mMapView != null) {
			mMapView.onCreate(savedInstanceState);
		}
	}

	@Override
	public void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
	}

	/**
	 * Location updates stop with the map; the map asks for them again (activate) when it resumes.
	 */
	@Override
	public void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
		deactivate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroy() {
		deactivate();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		mMapView = null;
		mAMap = null;
	}

	/**
	 * Turns on the map's my-location layer and button, with this object as its location source.
	 */
	@Override
	public void showMyLocation() {
		if (mAMap == null) {
			Log.w(TAG, "showMyLocation before initMapView");
			return;
		}
		mAMap.setLocationSource(this);
		mAMap.getUiSettings().setMyLocationButtonEnabled(true);
		mAMap.setMyLocationEnabled(true);
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mOnLocationChangedListener = listener;
		if (mLocationProxy == null) {
			mLocationProxy = new GaoDeMapImpl(mContext, this);
			mLocationProxy.configMap(LocationType.MULTY_LOCATON, MY_LOCATION_INTERVAL_TIME,
					MY_LOCATION_INTERVAL_DISTANCE);
		}
		mLocationProxy.startLocate();
	}

	@Override
	public void deactivate() {
		mOnLocationChangedListener = null;
		if (mLocationProxy != null) {
			mLocationProxy.stopLocate();
			mLocationProxy = null;
		}
	}

	/**
	 * Hands a fix from GaoDeMapImpl on to the map as an android Location.
	 */
	@Override
	public void onLocationChanged(MapLocation mapLocation) {
		if (mOnLocationChangedListener == null || mapLocation == null) {
			return;
		}
		Location location = new Location(mapLocation.getLocationType() == LocationType.GPS_LOCATION
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
		location.setLatitude(mapLocation.getLatitude());
		location.setLongitude(mapLocation.getLongitude());
		location.setAccuracy(mapLocation.getAccuracy());
		location.setSpeed(mapLocation.getSpeed());
		location.setTime(mapLocation.getTime());
		mOnLocationChangedListener.onLocationChanged(location);
	}

}
