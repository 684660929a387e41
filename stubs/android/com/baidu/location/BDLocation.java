// Stand-in for Baidu location's BDLocation (not served by any registry): one fix; the stand-in client
// never makes any.
package com.baidu.location;

public class BDLocation {

	public static final int TypeGpsLocation = 1;
	public static final int TypeNetWorkLocation = 2;

	private int mLocType;
	private double mLatitude;
	private double mLongitude;
	private float mRadius;
	private String mAddrStr;

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getRadius() {
		return mRadius;
	}

	public String getAddrStr() {
		return mAddrStr;
	}
}
