/*
 * Scan proxy that sets its scan timeout value to 5 and passes on each found device, as name,
 * address, RSSI and raw scan record, plus the timeout event, to the callback from
 * getBleScanCallBack.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import cn.zalvazo.vigor.api.callback.ZalvaZoBleScanInterface;
import cn.zalvazo.vigor.api.core.ZalvaZoBleScanProxy;

public class ZalvaZoSWatchBleReScanEntity extends ZalvaZoBleScanProxy {

	public ZalvaZoSWatchBleReScanEntity(Context context,
			ZalvaZoBleScanInterface scanCallBack) {
		super(context, scanCallBack);
		setScanTimeOutTime(5); 
	}

	@Override
	protected void bleDeviceScaned(BluetoothDevice device, int rssi,
			byte[] scanRecord) {
		// With no callback set, scan results are dropped.
		if(getBleScanCallBack() != null)
			getBleScanCallBack().bleDeviceScaned(device.getName(), device.getAddress(), rssi, scanRecord);
	}

	@Override
	protected void bleDeviceScanTimeOut() {
		if(getBleScanCallBack() != null)
			getBleScanCallBack().bleDeviceScanTimeOut();
	}

}
