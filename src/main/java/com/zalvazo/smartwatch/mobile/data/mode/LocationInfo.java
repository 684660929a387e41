package com.zalvazo.smartwatch.mobile.data.mode;

/**
 * One phone location fix from the local location table. UploadService uploads these as a Gson array
 * ("locateJson"), so the field names are the uploaded keys: latitude, longitude, userId, timeNow and
 * keyId.
 */
public class LocationInfo {

	private double latitude;

	private double longitude;

	/**
	 * Time of the fix, "yyyy-MM-dd HH:mm:ss".
	 */
	private String timeNow;

	/**
	 * Accuracy in metres. Only used to draw the route; UploadService never fills it, so it is
	 * kept out of the uploaded JSON.
	 */
	private transient float accuracy;

	/**
	 * Speed in m/s. Only used to draw the route; kept out of the uploaded JSON like accuracy.
	 */
	private transient float speed;

	private String userId;

	/**
	 * Local database row id, used to flag the row as uploaded.
	 */
	private int keyId;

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

	public String getTimeNow() {
		return timeNow;
	}

	public void setTimeNow(String timeNow) {
		this.timeNow = timeNow;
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

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getKeyId() {
		return keyId;
	}

	public void setKeyId(int keyId) {
		this.keyId = keyId;
	}

	@Override
	public String toString() {
		return "LocationInfo [latitude=" + latitude + ", longitude=" + longitude + ", timeNow=" + timeNow
				+ ", accuracy=" + accuracy + ", speed=" + speed + ", userId=" + userId + ", keyId=" + keyId + "]";
	}

}
