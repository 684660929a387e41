// Stand-in for Baidu location's LocationClientOption (not served by any registry): the options the app
// gives a LocationClient, which makes no fixes, so they change nothing.
package com.baidu.location;

public class LocationClientOption {

	public static enum LocationMode {
		Battery_Saving, Device_Sensors, Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
