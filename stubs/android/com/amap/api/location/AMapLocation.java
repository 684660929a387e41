// Stand-in for the AMap location v1 API's AMapLocation (no served AMap version has it): an Android fix
// as handed on by LocationManagerProxy, with no address and no error.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private final LocationError mError = new LocationError(0, null);

	public AMapLocation(Location location) {
		super(location);
	}

	/** Null: fixes are not looked up for an address. */
	public String getAddress() {
		return null;
	}

	public LocationError getAMapException() {
		return mError;
	}

	/** Why a fix failed; error code 0 is a good fix. */
	public static class LocationError extends Exception {

		private final int mErrorCode;

		public LocationError(int errorCode, String message) {
			super(message);
			mErrorCode = errorCode;
		}

		public int getErrorCode() {
			return mErrorCode;
		}
	}
}
