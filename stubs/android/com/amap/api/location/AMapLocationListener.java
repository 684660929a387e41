// Stand-in for the AMap location v1 API's AMapLocationListener (no served AMap version has it): an
// Android LocationListener that also takes the fixes LocationManagerProxy hands on.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
