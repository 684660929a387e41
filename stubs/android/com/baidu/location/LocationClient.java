// Stand-in for Baidu location's LocationClient (not served by any registry): the service is not
// rebuilt; a started client gives its listeners no fixes.
package com.baidu.location;

import android.content.Context;
import android.util.Log;

public class LocationClient {

	private static final String TAG = "LocationClient";

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		Log.d(TAG, "started; no Baidu location service, so no fixes follow");
	}

	public void stop() {
	}
}
