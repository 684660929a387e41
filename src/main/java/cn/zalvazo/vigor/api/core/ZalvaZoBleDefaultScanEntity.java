/*
 * Filters scan results down to devices whose name is exactly LY-B02 or LY-B03 and reports one
 * result when the inherited timer ends the scan. Each start clears the list and results are
 * appended in arrival order. At timeout the list is reported as a timeout if it is empty, or
 * reduced to the entry with the highest RSSI.
 */
package cn.zalvazo.vigor.api.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import cn.zalvazo.vigor.api.callback.ZalvaZoBleScanInterface;
import cn.zalvazo.vigor.api.common.ZalvaZoBleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * extend to customize the scan logic.
 * collects LY-B02 / LY-B03 devices during the scan and reports the one with
 * the strongest signal when the scan times out.
 *
 */

public class ZalvaZoBleDefaultScanEntity extends ZalvaZoBleScanProxy {

	private List<ZalvaZoBleDevice> mDeviceList = new ArrayList<ZalvaZoBleDevice>();
	
	public ZalvaZoBleDefaultScanEntity(Context context, ZalvaZoBleScanInterface bleScanCallback) {
		super(context, bleScanCallback);
		// Overrides the proxy's default timeout before any scan starts; the value only affects
		// timers created by later starts.
		setScanTimeOutTime(5);
	}

	@Override
	protected boolean startScanBleDevices() {
		mDeviceList.clear();
		return super.startScanBleDevices();
	}

	@Override
	protected void stopScanBleDevices() {
		super.stopScanBleDevices();
	}

	@Override
	protected void bleDeviceScanTimeOut() {
		// With no callback registered nothing is reported; an empty list reports a timeout instead
		// of a device, which also keeps getNearestBleDevice from returning null here.
		if (mDeviceList.isEmpty() && getBleScanCallBack() != null) {
			getBleScanCallBack().bleDeviceScanTimeOut();
		} else if (getBleScanCallBack() != null) {
			ZalvaZoBleDevice bleDevice = getNearestBleDevice();
			getBleScanCallBack().bleDeviceScaned(bleDevice.getName(), bleDevice.getMacAddress(), 
					bleDevice.getRssi(), bleDevice.getScanRecord());
		}
	}

	@Override
	protected void bleDeviceScaned(BluetoothDevice device, int rssi, byte[] scanRecord) {
		
        StringBuilder test = new StringBuilder();
        for (int i = 0; i < scanRecord.length; i++) {
                test.append(scanRecord[i]);
                test.append(" ");
        }

		Log.i("ZalvaZo_Api_Wrist_Android", "Find devices: " + device.getName() + "   rssi: " + rssi + "  scanRecord: " + test.toString());
        if("LY-B02".equals(device.getName()) || "LY-B03".equals(device.getName())){
			mDeviceList.add(new ZalvaZoBleDevice(device.getAddress(), device.getName(), rssi, scanRecord));
		}
	}
	
	private ZalvaZoBleDevice getNearestBleDevice() {
		ZalvaZoBleDevice entity = null;
		// Starts below any real RSSI so the first entry always wins at least once; ties keep the
		// earlier entry, e.g. -60, -55, -55 picks the first -55.
		int signal = -1000;
		for (ZalvaZoBleDevice device : mDeviceList) {
			if (device.getRssi() > signal) {
				entity = device;
				signal = device.getRssi();
			}
		}
		return entity;
	}

}
