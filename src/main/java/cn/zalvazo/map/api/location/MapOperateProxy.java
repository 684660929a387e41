/*
 * Provider contract: configMap stores settings, which startLocate applies; stopLocate ends
 * updates.
 */
package cn.zalvazo.map.api.location;

/**
 * 地图定位接口，用于实现地图定位的功能
 * 
 * 
 */
public interface MapOperateProxy {

	void configMap(LocationType locationType, long intervalTime, long intervalDistance);

	void startLocate();

	void stopLocate();
}
