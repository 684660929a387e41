/*
 * Base for map view implementations: subclasses must handle the Activity lifecycle and view setup,
 * while the three show operations default to doing nothing.
 */
package cn.zalvazo.map.api;

import android.os.Bundle;
import android.view.View;

public abstract class LyMapProxy {

	public abstract void onCreate(Bundle savedInstanceState);

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onSaveInstanceState(Bundle outState);

	public abstract void onDestroy();

    public abstract void initMapView(View mapView);

    public void showMyLocation()  {}

    public void showRoute(){}

    public void showNearbyFriends(){}
}
