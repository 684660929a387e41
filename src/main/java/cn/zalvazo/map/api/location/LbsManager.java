/*
 * Singleton front for location updates that holds the chosen provider implementation and the
 * settings it is configured with. Settings default to network location every 30000 ms or 5 m;
 * setMapProvider builds the implementation, passes it the current listener and applies the
 * settings, after which startLocate and stopLocate are forwarded.
 */
package cn.zalvazo.map.api.location;

import android.content.Context;

/**
 * 位置服务管理类
 * 
 */
public class LbsManager {

	/**
	 * 默认位置更新的间隔距离, 单位：米
	 */
	private static final long DEFAULT_INTERVAL_DISTANCE = 5;

	/**
	 * 默认位置更新的间隔时间, 单位：毫秒
	 */
	private static final long DEFAULT_INTERVAL_TIME = 30000;

	private static LbsManager mInstance;

	private Context mContext;

	private LocationType locationType;

	private long intervalTime;

	private long intervalDistance;

	private MapLocationListener mMapLocatinoListener;

	private MapOperateProxy mMapOperateProxy;

	private LbsManager(Context context) {
		this.mContext = context;

		this.locationType = LocationType.NET_LOACTION;
		this.intervalTime = DEFAULT_INTERVAL_TIME;
		this.intervalDistance = DEFAULT_INTERVAL_DISTANCE;
	}

	public static LbsManager getInstance(Context context) {
		// Only the first call constructs the instance; the Context passed on later calls is
		// ignored.
		if (mInstance == null)
			mInstance = new LbsManager(context);
		return mInstance;
	}

	/**
	 * 设置位置提供者的位置改变监听器
	 * 
	 * @param mapLocationListener
	 */
	public void setOnMapLocationListener(MapLocationListener mapLocationListener) {
		// The listener reaches an implementation only when setMapProvider creates it, so set it
		// before choosing a provider.
		this.mMapLocatinoListener = mapLocationListener;
	}

	/**
	 * 设置位置更新的间隔时间,单位：毫秒
	 * 
	 * @param intervalTime
	 */
	public void setIntervalTime(long intervalTime) {
		// Stored only; it reaches the implementation at the next setLocationType or
		// setMapProvider, and takes effect on the following startLocate.
		this.intervalTime = intervalTime;
	}

	/**
	 * 设置更新位置的间隔距离
	 * 
	 * @param intervalDistance
	 */
	public void setIntervalDistance(long intervalDistance) {
		this.intervalDistance = intervalDistance;
	}

	/**
	 * 设置位置提供者的地理位置提供方式
	 * 
	 * @param locationType
	 */
	public void setLocationType(LocationType locationType) {
		// Without a provider the type is only stored; setMapProvider configures the provider with it.
		this.locationType = locationType;
		if (mMapOperateProxy != null) {
			mMapOperateProxy.configMap(locationType, intervalTime, intervalDistance);
		}
	}

	/**
	 * 设置要使用的地图
	 * 
	 * @param mapProvider
	 */
	public void setMapProvider(MapProvider mapProvider) {
		// The old implementation is stopped; a provider matching no case keeps it and just
		// reconfigures it.
		if (mMapOperateProxy != null)
			mMapOperateProxy.stopLocate();

		switch (mapProvider) {
		case GAODE_MAP: {
			mMapOperateProxy = new GaoDeMapImpl(mContext, mMapLocatinoListener);
			break;
		}
		case BAIDU_MAP: {
			mMapOperateProxy = new BaiDuMapImpl(mContext, mMapLocatinoListener);
			break;
		}
		}

		if (mMapOperateProxy != null)
			mMapOperateProxy.configMap(locationType, intervalTime, intervalDistance);
	}

	/**
	 * 开始获取位置信息
	 */
	public void startLocate() {
		if (mMapOperateProxy != null)
			mMapOperateProxy.startLocate();
	}

	/**
	 * 停止获取位置信息
	 */
	public void stopLocate() {
		if (mMapOperateProxy != null)
			mMapOperateProxy.stopLocate();
	}
}
