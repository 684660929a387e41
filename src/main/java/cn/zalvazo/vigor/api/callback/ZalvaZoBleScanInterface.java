package cn.zalvazo.vigor.api.callback;

/**
 * Receives the devices a BLE scan finds, and the end of the scan.
 */
public interface ZalvaZoBleScanInterface {

	void bleDeviceScaned(String name, String macAddress, int rssi, byte[] scanRecord);

	void bleDeviceScanTimeOut();
}
