// Stand-in for Baidu location's BDLocationListener (not served by any registry): takes fixes from a
// LocationClient.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
