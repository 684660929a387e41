// Stand-in for the AMap location v1 API's LocationProviderProxy (no served AMap version has it): the
// provider names, equal to the Android providers LocationManagerProxy listens to.
package com.amap.api.location;

import android.location.LocationManager;

public class LocationProviderProxy {

	public static final String AMapNetwork = LocationManager.NETWORK_PROVIDER;
	public static final String MapABCGps = LocationManager.GPS_PROVIDER;
}
