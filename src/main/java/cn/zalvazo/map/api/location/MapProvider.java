package cn.zalvazo.map.api.location;

/**
 * 地图提供商. The constant names are stored as text in the location table.
 */
public enum MapProvider {

	GAODE_MAP,

	BAIDU_MAP
}
