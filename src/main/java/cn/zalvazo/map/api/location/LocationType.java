package cn.zalvazo.map.api.location;

/**
 * 定位方式. The constant names are stored as text in the location table, so they are kept as
 * spelled.
 */
public enum LocationType {

	/**
	 * GPS only.
	 */
	GPS_LOCATION,

	/**
	 * Network and GPS together, whichever gives a fix.
	 */
	MULTY_LOCATON,

	/**
	 * Network (cell and Wi-Fi) only.
	 */
	NET_LOACTION
}
