/*
 * Callback that receives each converted MapLocation from the active provider implementation.
 */
package cn.zalvazo.map.api.location;

/**
 * 地理位置接收类
 */
public interface MapLocationListener {

	void onLocationChanged(MapLocation mapLocation);
}
