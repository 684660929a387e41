/*
 * Callback contract for BLE device operations. Each method carries the device address and a status
 * from one of the three nested enums, with a progress value for writes and reads and a signal
 * strength value for RSSI reads.
 */
package cn.zalvazo.vigor.api.callback;

/**
 * Reports the state of connect, write and read operations on a BLE device.
 */
public interface ZalvaZoBleOperationState {

	public enum BleDeviceConnectStatus {
		BLE_DISCONNECT, BLE_CONNECT_CONNECTING, BLE_CONNECT_SUC, BLE_CONNECT_TIMEOUT, BLE_CONNECT_INTERNAL_ERR
	}

	public enum BleDeviceWriteStatus {
		BLE_WRITEING, BLE_WRITE_SUCC, BLE_WRITE_TIMEOUT, BLE_WRITE_INTERNAL_ERR
	}

	public enum BleDeviceReadStatus {
		BLE_READING, BLE_READ_SUCC, BLE_READ_TIMEOUT, BLE_READ_INTERNAL_ERR, BLE_BATTERY_LEVEL, BLE_READ_NOTIFICATION_ENABLE
	}

	boolean bleDeviceConnectStatus(String address, BleDeviceConnectStatus status);

	boolean bleDeviceWriteStatus(String address, BleDeviceWriteStatus status, int progress);

	boolean bleDeviceReadStatus(String address, BleDeviceReadStatus status, int progress);

	boolean bleDeviceRemoteRssiValueRead(String address, int rssi);
}
