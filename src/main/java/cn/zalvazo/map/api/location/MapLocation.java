/*
 * A plain holder for one position fix: its coordinates, accuracy, speed, time, address, how it was
 * located and which map provider supplied it. Every field is set through its setter, and nothing
 * is checked or derived. LyGaoDeMapImple reads the latitude, longitude, accuracy, speed, time and
 * location type from it to build an android Location.
 */
package cn.zalvazo.map.api.location;

/**
 * 地理位置信息. One fix as handed on by a map implementation, independent of the map provider.
 */
public class MapLocation {

	private double latitude;

	private double longitude;

	/**
	 * Accuracy radius in metres.
	 */
	private float accuracy;

	/**
	 * Speed in m/s, 0 when the provider gives none.
	 */
	private float speed;

	/**
	 * Time of the fix, in milliseconds.
	 */
	private long time;

	private String address;

	/**
	 * Null until set; LyGaoDeMapImple treats any value but GPS_LOCATION, null included, as a
	 * network fix.
	 */
	private LocationType locationType;

	private MapProvider mapProvider;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public LocationType getLocationType() {
		return locationType;
	}

	public void setLocationType(LocationType locationType) {
		this.locationType = locationType;
	}

	public MapProvider getMapProvider() {
		return mapProvider;
	}

	public void setMapProvider(MapProvider mapProvider) {
		this.mapProvider = mapProvider;
	}

	/**
	 * Lists every field for logging; an address, type or provider that is still null prints as
	 * null.
	 */
	@Override
	public String toString() {
		return "MapLocation [latitude=" + latitude + ", longitude=" + longitude + ", accuracy="
				+ accuracy + ", speed=" + speed + ", time=" + time + ", address=" + address
				+ ", locationType=" + locationType + ", mapProvider=" + mapProvider + "]";
	}

}
