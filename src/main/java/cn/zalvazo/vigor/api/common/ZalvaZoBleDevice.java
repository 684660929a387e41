/*
 * Holds one scan result. The address, name, signal strength and raw advertisement bytes are set
 * only in the constructor, and the scan record array is returned as the same array that was passed
 * in.
 */
package cn.zalvazo.vigor.api.common;

/**
 * A device found by a scan.
 */
public class ZalvaZoBleDevice {
	private String mMacAddress;
	private String mName;
	private int mRssi;
	private byte[] mScanRecord;

	public ZalvaZoBleDevice(String macAddress, String name, int rssi, byte[] scanRecord) {
		mMacAddress = macAddress;
		mName = name;
		mRssi = rssi;
		mScanRecord = scanRecord;
	}

	public String getMacAddress() {
		return mMacAddress;
	}

	public String getName() {
		return mName;
	}

	public int getRssi() {
		return mRssi;
	}

	public byte[] getScanRecord() {
		return mScanRecord;
	}
}
