/*
 * Base for a timed Bluetooth LE scan: starting creates a timeout timer and calls the adapter's
 * startLeScan with a fresh callback object, and every scan result is forwarded to the subclass's
 * bleDeviceScaned. When the timer fires, the scan is stopped first and then the subclass's
 * bleDeviceScanTimeOut runs, so the subclass reports its results against a stopped scan. isScaning
 * mirrors the adapter's start result and is cleared on stop.
 */
package cn.zalvazo.vigor.api.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import cn.zalvazo.vigor.api.callback.ZalvaZoBleScanInterface;
import cn.zalvazo.vigor.api.common.ZalvaZoCustomTimer;
import cn.zalvazo.vigor.api.common.ZalvaZoCustomTimerCallback;

/**
 * scan proxy : wraps the bluetooth LE protocol to the ble scan. 
 * 
 * it provides the timer task so you can extend to customize the scan logic.
 */

public abstract class ZalvaZoBleScanProxy {
    
	private final static int DEFAULT_SCAN_TIMEOUT = 10;
	
	private Context mContext;
	private ZalvaZoBleScanInterface mBleScanCallback;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean isScaning = false;
	private int mScanTimout = DEFAULT_SCAN_TIMEOUT;
    private ZalvaZoCustomTimer mScanTimer;
    private ZalvaZoCustomTimerCallback mScanTimerCallback;
	private ZalvaZoLeBleScanCb mZalvaZoLeBleScanCb;
	
	public ZalvaZoBleScanProxy(Context context, ZalvaZoBleScanInterface bleScanCallback) {
		mContext = context;
		mBleScanCallback = bleScanCallback;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * The timer is created before the scan, so it runs even when startLeScan returns false.
	 */
	protected boolean startScanBleDevices() {
		startScanTimer();
		return scanBleDevices(true);
	}

	protected void stopScanBleDevices() {
		stopScanTimer();
		scanBleDevices(false);
	}
	
	protected Context getContext() {
		return mContext;
	}
	
	protected ZalvaZoBleScanInterface getBleScanCallBack() {
		return mBleScanCallback;
	}
	
	protected boolean scanBleDevices(boolean enable){
		if(enable){
			Log.i("ZalvaZo_Api_Wrist_Android", "startLeScan");
			mZalvaZoLeBleScanCb = new ZalvaZoLeBleScanCb();
			// The callback instance is kept because stopLeScan must receive the same object that
			// started the scan; isScaning is false if the adapter refused to start.
			isScaning = getBluetoothAdapter().startLeScan(mZalvaZoLeBleScanCb);
		} else {
			Log.i("ZalvaZo_Api_Wrist_Android", "stopLeScan");
			isScaning = false;
			getBluetoothAdapter().stopLeScan(mZalvaZoLeBleScanCb);
		}
		return isScaning;
	}
	
	protected void startScanTimer() {
		// A callback installed through setScanTimeOutCallback before the first start is kept;
		// otherwise the default one is created once and reused on later starts.
		if(mScanTimerCallback==null) {
			mScanTimerCallback = new ScanTimeOutCallback();			
		}
        // Each start builds a new timer from the current timeout value, so setScanTimeOutTime only
        // affects scans started after it.
        mScanTimer = new ZalvaZoCustomTimer(null, null, mScanTimout, mScanTimerCallback);
	}
	
    protected void stopScanTimer(){
    	if(mScanTimer!=null){
            mScanTimer.stop();
            mScanTimer = null;
    	}    	
    }
	
	protected BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}
	
	public void setScanTimeOutTime(int timeOut) {
		mScanTimout = timeOut;
	}
	
	protected void setScanTimeOutCallback(ZalvaZoCustomTimerCallback timeOutCb) {
		mScanTimerCallback = timeOutCb;
	}
	
	public boolean isScanRuning() {
		return isScaning;
	}
	
	protected abstract void bleDeviceScanTimeOut();
	
	protected abstract void bleDeviceScaned(BluetoothDevice device, int rssi, byte[] scanRecord);
	
	protected class ZalvaZoLeBleScanCb implements BluetoothAdapter.LeScanCallback {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				bleDeviceScaned(device, rssi, scanRecord);
		}
	}

	public class ScanTimeOutCallback extends ZalvaZoCustomTimerCallback {

		@Override
		protected void onTimeout(String ref) {
			// Stops the scan and the timer before notifying the subclass, so its timeout handler
			// runs with isScanRuning already false.
			stopScanBleDevices();	
            bleDeviceScanTimeOut();
		}

		/* 
		 * It has not used this mothod.
		 */
		@Override
		protected void onTick(String ref, int time) {
		}
		
	}
}
