/*
 * Manages one BLE GATT link through the shared ZalvaZoVigorApi: connecting with a timeout and a
 * one-time rescan-and-reconnect fallback, writing large payloads one packet at a time, and
 * assembling notification packets into a complete read. Public and protected calls such as
 * connectBleDevice, writeDevice and readByNotify start an operation and arm a ZalvaZoCustomTimer.
 * Subclasses forward GATT callbacks into the protected ble* methods, which reset or stop those
 * timers and report results through the ZalvaZoBleOperationState callback. Writes are chained:
 * each confirmed write posts a handler message for the next packet until the packet adapter runs
 * dry. The connect status, current characteristic, flags and progress live in fields shared by all
 * these paths, so one proxy tracks a single link and a single current operation.
 */
package cn.zalvazo.vigor.api.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleReScanEntity;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState.BleDeviceConnectStatus;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState.BleDeviceReadStatus;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState.BleDeviceWriteStatus;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleScanInterface;
import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;
import cn.zalvazo.vigor.api.common.ZalvaZoCustomTimer;
import cn.zalvazo.vigor.api.common.ZalvaZoCustomTimerCallback;
import cn.zalvazo.vigor.api.common.ZalvaZoGattInfo;
import cn.zalvazo.vigor.api.common.ZalvaZoStringUtils;

import java.util.UUID;

/**
 * @description ZalvaZoBaseProxy basic operation class of ble devices
 */
public abstract class ZalvaZoBaseProxy {
	private static final String TAG = "ZalvaZo_Api_Wrist_Android";

	/**
	 * Each is passed as the duration argument of ZalvaZoCustomTimer; the unit is decided by that
	 * class.
	 */
	private final int ZALVAZO_GATT_CONNECT_TIMEOUT = 10;
	private final int ZALVAZO_GATT_READ_TIMEOUT = 10;
	private final int ZALVAZO_GATT_WRITE_TIMEOUT = 10;

	/**
	 * Every GATT, scan and connection-state call in this class goes through this reference.
	 */
	private ZalvaZoVigorApi mVigorApi = null;

	/**
	 * Supplied by a subclass; setBleConnectState, reportWriteProgress, splicePackets and several
	 * write paths skip reporting when it is null.
	 */
	private ZalvaZoBleOperationState mBleOperationStateCallback = null;
	/**
	 * Set to null at the end of a chained write in bleGattCharaWrite, on success and on failure,
	 * so a new adapter must be set before the next writeDevice.
	 */
	private ZalvaZoBleDataPacketAdapter mZalvaZoBleDataPacketAdapter = null;// Big data packet decomposition adapter
	private ZalvaZoBleDataUnPacketAdapter mZalvaZoBleDataUnPacketAdapter = null;// Big data packet assemble adapter

	/**
	 * Set by writeDevice and by readByNotify; bleGattCharaWrite treats a write confirmation as
	 * part of a big-data write only when its UUID matches this characteristic.
	 */
	private BluetoothGattCharacteristic mBigDataOperatingChar;// Bigger data operating characteristic
	/**
	 * Set by readByNotify; notifications with this UUID are fed to splicePackets, and the field is
	 * cleared once the read completes.
	 */
	private BluetoothGattCharacteristic mBigNotificationChar;// Bigger data notification characteristic

	/**
	 * Changed only through setBleConnectState; connectBleDevice refuses a new attempt while this
	 * is CONNECTING, and the connect timeout acts only while it is not BLE_CONNECT_SUC.
	 */
	private BleDeviceConnectStatus mBleConnectState = BleDeviceConnectStatus.BLE_DISCONNECT;

	/**
	 * These codes share mBleHostHandler with BLE_CONNECT_RESCAN (1) and BLE_CONNECT_RECONNECT (2),
	 * so their values must stay distinct from those.
	 */
	private final int BIGDATA_OPERATE_WRITE = 3;// handler message write signal
	private final int BIGDATA_OPERATE_READ = 4;// handler message read signal
	/**
	 * Reconnect sequence: connectBleDevice sets RESCAN; a connect timeout in RESCAN starts a
	 * rescan; finding the address sets RECONNECT; the handler then resets to NORMAL and connects
	 * once more, so a second timeout is reported instead of rescanning again.
	 */
	private static final int BLE_CONNECT_NORMAL = 0;
	private static final int BLE_CONNECT_RESCAN = 1;
	private static final int BLE_CONNECT_RECONNECT = 2;

	private int mBleReconnectState = BLE_CONNECT_NORMAL;

	/**
	 * Address from the last connectBleDevice; the rescan compares scan results with it and the
	 * reconnect step connects to it.
	 */
	private String mBleConnectAddress = null;

	/**
	 * Result codes returned by writePieceOfDatas and splicePackets.
	 */
	private final int BIGDATA_OPERATE_FAULURE = 1;
	private final int BIGDATA_OPERATE_COMPLETE = 2;
	private final int BIGDATA_OPERATE_SUCCESS = 0;

	/**
	 * writeDevice refuses to start while this is true; it is set back to false when a write chain
	 * ends or a packet write fails.
	 */
	private boolean mIsBigdataOperating = false;// operating flag

	/**
	 * Set by readByNotify and chooses which branch bleGattDescriptionWirte takes.
	 */
	private boolean mReadByNotify = false;// Read from the notification switch

	// Reply to equipments
	private boolean mResponseToDevice = false;
	/**
	 * Both flags are set when splicePackets writes a reply to the device and cleared when
	 * bleGattCharaWrite sees that reply confirmed; while mLostResponseToDevice is true,
	 * splicePackets ignores incoming packets.
	 */
	private boolean mLostResponseToDevice = false;

	// Connect timer
	private ZalvaZoCustomTimer mConnectTimer;
	// Write data timer
	private ZalvaZoCustomTimer mWriteTimer;
	// Read data timer
	private ZalvaZoCustomTimer mReadTimer;

	// progress of supply and get
	private int mWriteProgress;
	/**
	 * Set to -1 when a write or a notify read starts and passed along with timeout and error
	 * statuses.
	 */
	private int mReadProgress;

	// packets send record
	int mWritenPacketsNum = 0;
	// Operating time
	long startTime = 0;

	/*
	 * ZalvaZo write timeout callback
	 */
	private ZalvaZoCustomTimerCallback gattWriteTimerCallback = new ZalvaZoCustomTimerCallback() {
		// Reports BLE_WRITE_TIMEOUT with the last write progress; this callback calls the state
		// callback without a null check, so one must be set before a timed write.
		@Override
		protected void onTimeout(String address) {
			Log.e(TAG, "ZalvaZo ble device write timeout");
			mBleOperationStateCallback.bleDeviceWriteStatus(address, BleDeviceWriteStatus.BLE_WRITE_TIMEOUT,
					mWriteProgress);
		}

		// No per-tick reporting; only the final timeout matters.
		@Override
		protected void onTick(String address, int millisUntilFinished) {

		}
	};



	/*
	 * ZalvaZo read timeout callback
	 */
	private ZalvaZoCustomTimerCallback gattReadTimerCallback = new ZalvaZoCustomTimerCallback() {
		// Reports BLE_READ_TIMEOUT with the current read progress value.
		@Override
		protected void onTimeout(String address) {
			Log.e(TAG, "ZalvaZo ble device read timeout");
			mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_TIMEOUT,
					mReadProgress);
		}

		@Override
		protected void onTick(String address, int millisUntilFinished) {
		}
	};

	/*
	 * ZalvaZo connect timeout callback
	 */
	private ZalvaZoCustomTimerCallback gattConnectTimerCallback = new ZalvaZoCustomTimerCallback() {
		// Closes the pending GATT attempt and then either starts a rescan or reports a timeout,
		// depending on mBleReconnectState.
		@Override
		protected void onTimeout(final String address) {
			// A connection that has already succeeded makes a late timeout a no-op.
			if (mBleConnectState != BleDeviceConnectStatus.BLE_CONNECT_SUC) {
				Log.e(TAG, "ZalvaZo ble device connect timeout");
				// The stalled connection attempt is closed so the later reconnect or a new
				// connectBleDevice begins from a closed GATT.
				mVigorApi.getZalvaZoBluetoothLeService().BluetoothGattClose(address);
				// The timer has already fired, so only the reference is dropped; there is nothing
				// to stop.
				mConnectTimer = null;

				// Only the first timeout after connectBleDevice rescans; after the reconnect step
				// the state is NORMAL and the else branch reports BLE_CONNECT_TIMEOUT.
				if (mBleReconnectState == BLE_CONNECT_RESCAN) {
					Message message = new Message();
					message.what = BLE_CONNECT_RESCAN;
					message.obj = address;
					// Posted to mBleHostHandler so the rescan runs on the handler's Looper thread
					// rather than inside the timer callback.
					mBleHostHandler.sendMessage(message);
				} else {
					setBleConnectState(address, BleDeviceConnectStatus.BLE_CONNECT_TIMEOUT);
				}
			}
		}

		@Override
		protected void onTick(String address, int millisUntilFinished) {
		}
	};


	/**
	 * Captures whatever ZalvaZoVigorApi.peekInstance returns at construction, so the API object
	 * has to exist before any proxy is built.
	 */
	public ZalvaZoBaseProxy() {
		mVigorApi = ZalvaZoVigorApi.peekInstance();
	}

	/**
	 * getZalvaZoVigorApiInstance ,
	 *
	 * @return ZalvaZoVigorApi
	 */
	public ZalvaZoVigorApi getZalvaZoVigorApiInstance() {
		return mVigorApi;
	}

	/**
	 * setZalvaZoBleOperationStateCb , Set ble current state callback interface
	 *
	 * @param cb ZalvaZoBleOperationState
	 */
	protected void setZalvaZoBleOperationStateCb(ZalvaZoBleOperationState cb) {
		mBleOperationStateCallback = cb;
	}

	/**
	 * setZalvaZoBleDataPacketAdapter
	 *
	 * @param packetAdapter
	 */
	protected void setZalvaZoBleDataPacketAdapter(ZalvaZoBleDataPacketAdapter packetAdapter) {
		mZalvaZoBleDataPacketAdapter = packetAdapter;
	}

	/**
	 * setZalvaZoBleDataUnPacketAdapter
	 *
	 * @param unpacketAdapter
	 */
	protected void setZalvaZoBleDataUnPacketAdapter(ZalvaZoBleDataUnPacketAdapter unpacketAdapter) {
		mZalvaZoBleDataUnPacketAdapter = unpacketAdapter;
	}

	/**
	 * connectBleDevice , Connect with the device
	 *
	 * @return boolean, true means success
	 *
	 */
	public boolean connectBleDevice(String bleMacAddress) {
		// Returns true only when the device was disconnected and the service accepted the connect
		// request; the actual outcome arrives later through bleGattConnect and
		// bleServiceDiscovered.
		boolean ret = false;

		// When the service is not running, this only checks the adapter and returns false; the
		// caller must try again later.
		if (!mVigorApi.isBluetoothLeServiceRunning()) {
			mVigorApi.checkBleAdapterEnabled();
		} else if (null == mVigorApi.getZalvaZoBluetoothLeService()) {
			Log.e(TAG, "mBluetoothLeService is null : " + bleMacAddress);
		} else if (mBleConnectState == BleDeviceConnectStatus.BLE_CONNECT_CONNECTING) {
			Log.e(TAG, "BleDevice is connecting : " + bleMacAddress);
		} else {
			BluetoothDevice device = mVigorApi.getRemoteDevice(bleMacAddress);
			int curState = mVigorApi.getConnectionState(device);
			Log.i(TAG, "start connect to : " + bleMacAddress + "  curState: " + curState);
			// Only DISCONNECTED and CONNECTED are handled; connecting or disconnecting states fall
			// through and return false with no state reported.
			switch (curState) {
			case BluetoothGatt.STATE_DISCONNECTED:
				// Arms the rescan fallback so the first connect timeout searches for the device
				// instead of failing at once.
				mBleReconnectState = BLE_CONNECT_RESCAN;
				mBleConnectAddress = bleMacAddress;
				setBleConnectState(bleMacAddress, BleDeviceConnectStatus.BLE_CONNECT_CONNECTING);

				// The timer is armed before connect() so that the timeout covers the whole
				// attempt.
				startConnectTimer(bleMacAddress);
				ret = mVigorApi.getZalvaZoBluetoothLeService().connect(bleMacAddress);
				// A refused connect request cancels the timer, so no timeout follows the
				// internal-error report.
				if (!ret) {
					stopConnectTimer();
					setBleConnectState(bleMacAddress, BleDeviceConnectStatus.BLE_CONNECT_INTERNAL_ERR);
				}
				break;
			// Already connected counts as not started: the method returns false and reports no
			// state.
			case BluetoothGatt.STATE_CONNECTED:
				Log.i(TAG, "ble device is connected : " + bleMacAddress);
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * disConnectGATTServer , disconnect with the device
	 */
	public void disConnectGATTServer(String bleMacAddress) {

		// When connected, this only asks the service to disconnect and reports nothing; when
		// already disconnected, it closes the GATT and reports BLE_DISCONNECT at once; other
		// states do nothing.
		if (null == mVigorApi.getZalvaZoBluetoothLeService()) {
			Log.e(TAG, "mBluetoothLeService is null : " + bleMacAddress);
		} else {
			BluetoothDevice device = mVigorApi.getRemoteDevice(bleMacAddress);
			int curState = mVigorApi.getConnectionState(device);
			Log.i(TAG, "start disconnect to : " + bleMacAddress + "  curState: " + curState);
			switch (curState) {
			case BluetoothGatt.STATE_CONNECTED:
				mVigorApi.getZalvaZoBluetoothLeService().disconnect(bleMacAddress);
				break;
			case BluetoothGatt.STATE_DISCONNECTED:
				mVigorApi.getZalvaZoBluetoothLeService().BluetoothGattClose(bleMacAddress);
				setBleConnectState(bleMacAddress, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_DISCONNECT);
				break;
			}
		}
	}

	/**
	 * isConnect , return the connect state of the device
	 *
	 * @return boolean
	 *
	 */
	public boolean isConnect(String address) {
		// Null or empty addresses return false without querying the API; otherwise the live
		// connection status is used, not mBleConnectState.
		if (ZalvaZoStringUtils.isEmpty(address)) {
			return false;
		}

		return mVigorApi.getConnectionStatusByAddress(address) == BluetoothGatt.STATE_CONNECTED;
	}

	/**
	 * setBleConnectState
	 *
	 * @param address,
	 * @param states
	 *
	 */
	private void setBleConnectState(String address, BleDeviceConnectStatus states) {
		// The field is stored before the callback runs, and it is updated even when no callback is
		// set.
		mBleConnectState = states;
		if (mBleOperationStateCallback != null) {
			mBleOperationStateCallback.bleDeviceConnectStatus(address, mBleConnectState);
		}
	}



	/**
	 * startConnectTimer
	 */
	private void startConnectTimer(String address) {
		// Armed at the start of every connect attempt, including the reconnect after a rescan;
		// stopConnectTimer and the connect timeout both drop the reference.
		mConnectTimer = new ZalvaZoCustomTimer(address, null, ZALVAZO_GATT_CONNECT_TIMEOUT, gattConnectTimerCallback);
	}

	/**
	 * stopConnectTimer
	 */
	private void stopConnectTimer() {
		if (mConnectTimer != null) {
			mConnectTimer.stop();
			mConnectTimer = null;
		}
	}

	/**
	 * startWriteTimer
	 */
	private void startWriteTimer(String address) {
		mWriteTimer = new ZalvaZoCustomTimer("ZalvaZoWriteTimer", null, ZALVAZO_GATT_WRITE_TIMEOUT, gattWriteTimerCallback);
	}

	/**
	 * clearWriteTimer
	 */
	private void clearWriteTimer() {
		// Restarts the countdown on each confirmed packet, so the write timeout measures idle time
		// since the last confirmation, not the length of the whole transfer.
		if (mWriteTimer != null)
			mWriteTimer.resetTimeTick();
	}

	/**
	 * stopWriteTimer
	 */
	private void stopWriteTimer() {
		// Setting the field to null makes later clearWriteTimer calls no-ops until a new write
		// timer is started.
		if (mWriteTimer != null) {
			mWriteTimer.stop();
			mWriteTimer = null;
		}
	}

	/**
	 * startReadTimer
	 */
	private void startReadTimer() {
		mReadTimer = new ZalvaZoCustomTimer("ZalvaZoReadTimer", null, ZALVAZO_GATT_READ_TIMEOUT, gattReadTimerCallback);
	}

	/**
	 * clearReadTimer
	 */
	private void clearReadTimer() {
		// Restarts the countdown on each partial notification packet, so a long read only times
		// out when packets stop arriving.
		if (mReadTimer != null)
			mReadTimer.resetTimeTick();
	}

	/**
	 * stopReadTimer
	 */
	private void stopReadTimer() {
		if (mReadTimer != null) {
			mReadTimer.stop();
			mReadTimer = null;
		}
	}

	/**
	 * handler , resolve operation of reading and writing characters
	 */
	private Handler mBleHostHandler = new Handler() {
		// Created with no Looper argument, so messages run on the Looper of the thread that built
		// the proxy; packet writes and reconnects are serialized there.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BIGDATA_OPERATE_WRITE:
				// Only a FAULURE result needs action here; after SUCCESS the chain continues from
				// bleGattCharaWrite once the device confirms, and COMPLETE means no packet was
				// left to send.
				if (writePieceOfDatas((String) msg.obj) == BIGDATA_OPERATE_FAULURE
						&& mBleOperationStateCallback != null) {
					mBleOperationStateCallback.bleDeviceWriteStatus((String) msg.obj,
							BleDeviceWriteStatus.BLE_WRITE_INTERNAL_ERR, mWriteProgress);
					// Resets all write state so that a later writeDevice is accepted.
					mWritenPacketsNum = 0;
					mIsBigdataOperating = false;
					stopWriteTimer();
					stopReadTimer();
					mBigDataOperatingChar = null;
				}
				break;

			case BLE_CONNECT_RESCAN:
				rescanBleDevice((String) msg.obj);
				break;

			case BLE_CONNECT_RECONNECT:
				// Reset to NORMAL before connecting so that a timeout on this attempt reports
				// BLE_CONNECT_TIMEOUT instead of rescanning again.
				mBleReconnectState = BLE_CONNECT_NORMAL;
				startConnectTimer((String) msg.obj);
				mVigorApi.getZalvaZoBluetoothLeService().connect(mBleConnectAddress);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * rescanBleDevice , when timeout, rescan the device
	 */
	private void rescanBleDevice(final String address) {
		// set new scan
		mVigorApi.setZalvaZoBleScanProxy(new ZalvaZoSWatchBleReScanEntity(mVigorApi.getContext(),
				new ZalvaZoBleScanInterface() {
					// Each scan result is compared with mBleConnectAddress; other devices are
					// ignored.
					@Override
					public void bleDeviceScaned(String name, String macAddress, int rssi, byte[] scanRecord) {
						Log.i(TAG, "rescanBleDevice : " + macAddress + "  " + mBleConnectAddress);
						if (!ZalvaZoStringUtils.isEmpty(mBleConnectAddress) && mBleConnectAddress.equals(macAddress)) {
							Log.i(TAG, "rescanBleDevice : " + macAddress);
							mBleReconnectState = BLE_CONNECT_RECONNECT;

							// Scanning is stopped before reconnecting, and the connect is posted
							// to the handler rather than made from the scan callback.
							mVigorApi.StopScanLe();

							// connect the new
							Message message = new Message();
							message.what = BLE_CONNECT_RECONNECT;
							message.obj = macAddress;
							mBleHostHandler.sendMessage(message);
						}
					}

					// If the device never shows up, the original connect attempt is reported as
					// timed out.
					@Override
					public void bleDeviceScanTimeOut() {
						setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_TIMEOUT);
					}
				}));

		// scan
		Log.i(TAG, "start rescan ble device");
		mVigorApi.StartScanLe();
	}

	/**
	 * reportReadProgress
	 */
	private void reportReadProgress() {
	}

	/**
	 * reportWriteProgress , report write progress
	 */
	private void reportWriteProgress(final String address) {
		if (mBleOperationStateCallback != null) {
			// A progress below 0 means the adapter has none to report, so nothing is sent.
			int progress = mZalvaZoBleDataPacketAdapter.getProgress();
			if (progress > -1)
				mBleOperationStateCallback.bleDeviceWriteStatus(address, BleDeviceWriteStatus.BLE_WRITEING, progress);
		}
	}

	/**
	 * splicePackets , splice the data packet
	 *
	 * @param packet
	 *
	 * @return int
	 */
	private int splicePackets(final String address, byte[] packet) {
		// Returns SUCCESS for a partial packet and COMPLETE once the adapter is complete; while a
		// lost-packet reply is pending, the packet is dropped and SUCCESS is returned.
		int ret = BIGDATA_OPERATE_SUCCESS;
		if (mZalvaZoBleDataUnPacketAdapter != null && !mLostResponseToDevice) {
			mZalvaZoBleDataUnPacketAdapter.unpackPacket(packet);

			// Transmission complete
			if (mZalvaZoBleDataUnPacketAdapter.isComplete()) {
				long timeConsuming = System.currentTimeMillis() - startTime;
				// The size assumes 20 bytes per notification. For example, 100 packets received in
				// 1000 ms give total=2000 and 100*20*1000/1000 = 2000 B/s. Under 1 ms counts as 1 ms.
				Log.e(TAG, "read completled：total= " + (mZalvaZoBleDataUnPacketAdapter.getTotalPacketNum() * 20)
						+ " vaild data size= " + mZalvaZoBleDataUnPacketAdapter.getTotalDataSize() + " Bytes average= "
						+ ((mZalvaZoBleDataUnPacketAdapter.getTotalPacketNum() * 20 * 1000) / Math.max(timeConsuming, 1)) + "B/s");

				ret = BIGDATA_OPERATE_COMPLETE;
			}

			// Data is missing
			if (mZalvaZoBleDataUnPacketAdapter.isLostPacket()) {
				mLostResponseToDevice = true;
				writeCharacteristic(address, mZalvaZoBleDataUnPacketAdapter.getResponseServiceUUid(),
						mZalvaZoBleDataUnPacketAdapter.getResponseCharacterUUid(),
						mZalvaZoBleDataUnPacketAdapter.getResponseDatas(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			}

			// Device needs a response
			if (mZalvaZoBleDataUnPacketAdapter.isNeedResponse()) {
				// Uses the same response characteristic and data as the lost-packet reply; the
				// confirmation is matched in bleGattCharaWrite by that characteristic's UUID.
				mResponseToDevice = true;
				writeCharacteristic(address, mZalvaZoBleDataUnPacketAdapter.getResponseServiceUUid(),
						mZalvaZoBleDataUnPacketAdapter.getResponseCharacterUUid(),
						mZalvaZoBleDataUnPacketAdapter.getResponseDatas(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			}

			if (mBleOperationStateCallback != null) {
				int progress = mZalvaZoBleDataUnPacketAdapter.getProgress();
				// Progress is reported after every packet once the adapter has a value of 0 or
				// more.
				if (progress > -1)
					mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READING, progress);
			}
		}
		return ret;
	}

	/**
	 * writePieceOfDatas , write piece of data package
	 *
	 * @return int。1 is mistake，0 is right，2 is complete
	 */
	private int writePieceOfDatas(final String address) {

		// Stays FAULURE when the characteristic, the GATT for the address or the packet adapter is
		// missing.
		int ret = BIGDATA_OPERATE_FAULURE;

		if (mBigDataOperatingChar != null
				&& mVigorApi.getZalvaZoBluetoothLeService().getBluetoothGatt(address) != null
						&& mZalvaZoBleDataPacketAdapter != null) {
			// An adapter with no packets left gives COMPLETE without writing anything.
			if (!mZalvaZoBleDataPacketAdapter.hasNextPacket()) {
				ret = BIGDATA_OPERATE_COMPLETE;
			} else {
				// 记录进度
				reportWriteProgress(address);

				// Progress is reported before each packet is taken, so each report reflects the
				// packets sent before this one.
				mBigDataOperatingChar.setValue(mZalvaZoBleDataPacketAdapter.getNextPacket());

				// 判断写入结果
				if (mVigorApi.writeCharacteristic(address, mBigDataOperatingChar))
					ret = BIGDATA_OPERATE_SUCCESS;
				else
					ret = BIGDATA_OPERATE_FAULURE;

				// Counts attempted packet writes, failed ones included; the count feeds the
				// throughput log in bleGattCharaWrite.
				mWritenPacketsNum++;
			}
		}

		return ret;
	}

	/**
	 *
	 * Read from notification<br>
	 *
	 * @param address,
	 *            device address
	 * @param characteristic
	 *
	 * @return boolean
	 *
	 */
	public boolean readByNotify(String address, BluetoothGattCharacteristic characteristic) {
		boolean ret = true;
		// When notifications are already enabled, no descriptor write is made, but the read state
		// below is still set up.
		boolean isEnabled = mVigorApi.isNotificationEnabled(address, characteristic);
		if (!isEnabled) {
			ret = setCharacteristicNotification(address, characteristic, true);
		}

		// Proceeds when notifications were already on or the enable request was accepted;
		// otherwise returns false with no state changed.
		if (ret || isEnabled) {
			mReadByNotify = true;
			// Both fields point at the same characteristic, so notifications are spliced and write
			// confirmations on it are matched as well.
			mBigDataOperatingChar = characteristic;
			mBigNotificationChar = characteristic;
			startTime = System.currentTimeMillis();

			mReadProgress = -1;
			// The read timer runs from here; each partial notification resets it, and completion
			// or a notification-setup error stops it.
			startReadTimer();
		} else {
			ret = false;
		}

		return ret;
	}



	/**
	 *
	 * Read from read eigenvalue<br>
	 *
	 * @param address,
	 *            device address
	 * @param characteristic
	 *
	 * @return boolean
	 *
	 */
	public boolean readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
		// The read timer is armed before the request and stopped in bleGattCharaRead when the
		// result arrives.
		startReadTimer();
		return mVigorApi.readCharacteristic(address, characteristic);
	}

	/**
	 *
	 * Set switch status<br>
	 *
	 * @param address,
	 *            device address
	 * @param characteristic
	 * @param enabled
	 *
	 * @return boolean
	 *
	 */
	public boolean setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic, boolean enabled) {
		return mVigorApi.setCharacteristicNotification(address, characteristic, enabled);
	}


	 /**
     *
     * Send data to devices<br>
     *
     * @param character
     *            Characteristic value to be written
     * @param enableWriteTimer
     *            Control connection timeout
     */

	protected boolean writeDevice(String address, BluetoothGattCharacteristic character, boolean enableWriteTimer, int writeType) {
		// Returns true when the first packet has been queued; the outcome of the write arrives
		// later through bleGattCharaWrite.
		boolean ret = false;
		if (mIsBigdataOperating)// Operating
		{
			Log.i(TAG, "Connection is busy.");
		} else if (character == null) {
			Log.i(TAG, "BluetoothGattCharacteristic is not exist");
		} else {
			// This characteristic becomes the target of the chained write; bleGattCharaWrite
			// matches confirmations against its UUID.
			mBigDataOperatingChar = character;
			mBigDataOperatingChar.setWriteType(writeType);

			mWritenPacketsNum = 0;
			mWriteProgress = -1;
			startTime = System.currentTimeMillis();

			// The first packet is written from the handler, so this method returns before any GATT
			// write has been made.
			Message message = new Message();
			message.what = BIGDATA_OPERATE_WRITE;
			message.obj = address;
			mBleHostHandler.sendMessage(message);

			// Without the write timer, a stalled chain is never reported as a timeout.
			if (enableWriteTimer)
				startWriteTimer(address);
			ret = true;
		}
		return ret;
	}

	/**
	 *
	 * WriteCharacteristic<br>
	 *
	 * @param serviceUUid
	 *            Services to send data
	 * @param charaUUid
	 *            The eigenvalue of the service
	 * @param value
	 *            the eigenvalue has been writen
	 *
	 *
	 */
	protected boolean writeCharacteristic(String address, UUID serviceUUid, UUID charaUUid, byte[] value, int writeType) {
		// A single write with no timer and no packet adapter; splicePackets uses it to send
		// replies to the device.
		boolean ret = true;
		// Looked up by service and characteristic UUID; null means the device does not offer that
		// characteristic, and false is returned.
		BluetoothGattCharacteristic character = mVigorApi.getGattCharacteristic(address, serviceUUid, charaUUid);
		if (character == null) {
			ret = false;
			Log.i(TAG, "writeToBleDevice : Characteristic is not offered by the remote device service");
		} else {
			character.setWriteType(writeType);
			character.setValue(value);
			ret = mVigorApi.writeCharacteristic(address, character);
		}

		return ret;
	}

	/**
	 *
	 * ReadCharacteristics<br>
	 *
	 * @param serviceUUid
	 *            Service want to read data
	 * @param charaUUid
	 *            the feature value of the service
	 *
	 *
	 */
	protected boolean readCharacteristic(String address, UUID serviceUUid, UUID charaUUid) {
		// Unlike the characteristic overload, this read starts no read timer.
		boolean ret = true;
		BluetoothGattCharacteristic character = mVigorApi.getGattCharacteristic(address, serviceUUid, charaUUid);
		if (character == null) {
			ret = false;
			Log.i(TAG, "readCharacteristic : Characteristic is not offered by the remote device service");
		} else {
			ret = mVigorApi.readCharacteristic(address, character);
		}

		return ret;
	}

	/**
	 * bleGattConnect
	 */
	protected void bleGattConnect(final String address, int status, int newState) {
		Log.i(TAG, "BluetoothGattCallback : bleGattConnect " + address);
		// Any connection-state callback ends the connect timeout, whatever its result.
		stopConnectTimer();
		// A failed status is reported as an internal error, and disConnectGATTServer then
		// disconnects or closes the GATT.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			setBleConnectState(address, BleDeviceConnectStatus.BLE_CONNECT_INTERNAL_ERR);
			disConnectGATTServer(address);
		} else {
			if (newState == BluetoothGatt.STATE_CONNECTED) {
				// Attempts to discover services after successful connection.
				synchronized (this) {
					try {
						// Waits 40 ms while holding this proxy's monitor before service discovery;
						// nothing in this class calls notify, so the wait ends after 40 ms or on
						// interruption.
						wait(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (newState == BluetoothGatt.STATE_CONNECTED) {
					// BLE_CONNECT_SUC is not reported here; it comes from bleServiceDiscovered
					// once discovery finishes.
					mVigorApi.getZalvaZoBluetoothLeService().getBluetoothGatt(address).discoverServices();
				} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
					setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_DISCONNECT);
				} else {
					setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_INTERNAL_ERR);
				}
			}
		}
	}

	/**
	 * bleGattReconnect
	 */
	protected void bleGattReconnect(final String address) {
		stopConnectTimer();
		// Reports success immediately, without another service discovery.
		setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_SUC);
	}

	/**
	 * bleGattDisConnect
	 */
	protected void bleGattDisConnect(final String address, int status, int newState) {
		Log.i(TAG, "BluetoothGattCallback : bleGattDisConnect");
		stopConnectTimer();
		// The GATT is closed on every disconnect; the status only decides whether a clean
		// disconnect or an internal error is reported.
		mVigorApi.getZalvaZoBluetoothLeService().BluetoothGattClose(address);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_DISCONNECT);
		} else {
			setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_INTERNAL_ERR);
		}
	}

	/**
	 * bleServiceDiscovered
	 */
	protected void bleServiceDiscovered(final String address, int status) {
		Log.i(TAG, "BluetoothGattCallback : bleServiceDiscovered " + address);
		// The point where a new connection is reported as BLE_CONNECT_SUC, which also makes any
		// later connect timeout a no-op.
		setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_SUC);
	}

	/**
	 * bleGattCharaRead
	 */
	protected void bleGattCharaRead(final String address, UUID characterUuid, int status, byte[] value) {
		// Stopping the timer first means every read result, good or bad, ends the read timeout.
		stopReadTimer();
		if (status != BluetoothGatt.GATT_SUCCESS) {
			mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_INTERNAL_ERR, mReadProgress);
		} else {
			// Only the battery-level characteristic is reported; successful reads of other UUIDs
			// send nothing.
			if (characterUuid.equals(ZalvaZoGattInfo.BATTERY_LEVEL_UUID)) {
				// read battery
				if (value != null) {
					// Here just the way you want to pass to battery percentage
					mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_BATTERY_LEVEL, value[0]);
					// The first byte is sent twice, first as BLE_BATTERY_LEVEL and then as
					// BLE_READ_SUCC; as a Java byte it is signed when widened to int.
					mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_SUCC, value[0]);
				}
			}
		}
	}

	/**
	 * bleGattCharaWrite
	 */
	protected void bleGattCharaWrite(final String address, UUID characterUuid, int status) {
		// 发送应答数据
		if (mZalvaZoBleDataUnPacketAdapter != null
				&& (mResponseToDevice || mLostResponseToDevice)
				&& mZalvaZoBleDataUnPacketAdapter.getResponseCharacterUUid().equals(characterUuid)) {
			// Handles the confirmation of a reply written by splicePackets; either outcome clears
			// the pending flags, so splicing resumes.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (mResponseToDevice) {
					mResponseToDevice = false;
					Log.w(TAG, "response to device success.");
				}

				if (mLostResponseToDevice) {
					mLostResponseToDevice = false;
					Log.w(TAG, "lostResponse to device success.");
				}
			} else {
				if (mResponseToDevice) {
					mResponseToDevice = false;
					Log.i(TAG, "response to device fail.");
				}

				if (mLostResponseToDevice) {
					mLostResponseToDevice = false;
					Log.w(TAG, "lostResponse to device fail.");
				}
				// A failed reply aborts the read: the read timer stops, BLE_READ_INTERNAL_ERR is
				// reported and the link is disconnected.
				stopReadTimer();
				if (mBleOperationStateCallback != null)
					mBleOperationStateCallback.bleDeviceReadStatus(address, BleDeviceReadStatus.BLE_READ_INTERNAL_ERR,
							mReadProgress);

				// 断开连接
				this.disConnectGATTServer(address);
			}

		}

		// Handles the chained big-data write; it can run in the same callback as the reply block
		// above when both use the same characteristic UUID.
		if (mBigDataOperatingChar != null && mBigDataOperatingChar.getUuid().equals(characterUuid)) {
			clearWriteTimer();
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// More packets left: post the next one and return early, skipping the cleanup
				// below so the operation stays active.
				if (mZalvaZoBleDataPacketAdapter.hasNextPacket()) {
					Message message = new Message();
					message.what = BIGDATA_OPERATE_WRITE;
					message.obj = address;
					mBleHostHandler.sendMessage(message);
					return;
				} else {
					// 记录进度
					reportWriteProgress(address);

					// Throughput assumes 20 bytes per packet. For example, 50 packets in 500 ms
					// log total=1000, 500/50 = 10 ms per packet and 50*20*1000/500 = 2000 B/s. The
					// packet-count check keeps the per-packet average from dividing by zero, and a write
					// under 1 ms counts as 1 ms.
					if (mWritenPacketsNum != 0) {
						long timeConsuming = System.currentTimeMillis() - startTime;
						Log.e(TAG, "write completled：comsumed= " + timeConsuming + "ms average= " + (timeConsuming / mWritenPacketsNum) + "ms");
						Log.d(TAG, "write completled：total= " + (mWritenPacketsNum * 20) + " DataSize= " + mZalvaZoBleDataPacketAdapter.totalSize()
								+ " Bytes average= " + ((mWritenPacketsNum * 20 * 1000) / Math.max(timeConsuming, 1)) + "B/s");
					}
					// The timer stops only after the last packet is confirmed; earlier
					// confirmations just reset it.
					stopWriteTimer();
				}

			} else {
				// A failed confirmation stops both timers and reports BLE_WRITE_INTERNAL_ERR, then
				// falls through to the same cleanup as completion.
				Log.d(TAG, "onCharacteristicWrite GATT_FAILURE ,status: " + status);
				stopWriteTimer();
				stopReadTimer();
				if (mBleOperationStateCallback != null)
					mBleOperationStateCallback.bleDeviceWriteStatus(address,
							BleDeviceWriteStatus.BLE_WRITE_INTERNAL_ERR, mWriteProgress);
			}

			// Back to status back
			mIsBigdataOperating = false;
			// Clearing the characteristic and adapter ends the chain; a confirmation that arrives
			// later no longer matches and is ignored.
			mBigDataOperatingChar = null;
			mZalvaZoBleDataPacketAdapter = null;
			// BLE_WRITE_SUCC is sent after the state is cleared, so the callback can immediately
			// start another writeDevice.
			if (status == BluetoothGatt.GATT_SUCCESS && mBleOperationStateCallback != null)
				mBleOperationStateCallback.bleDeviceWriteStatus(address, BleDeviceWriteStatus.BLE_WRITE_SUCC,
						mWriteProgress);
		}
	}

	/**
	 * bleGattDescriptionWirte
	 */
	protected void bleGattDescriptionWirte(final String address, UUID characterUuid, int status, boolean isEnable) {
		Log.i(TAG, "BluetoothGattCallback : bleGattDescriptionWirte " + isEnable);

		// In notify-read mode, enabling reports BLE_READ_NOTIFICATION_ENABLE and disabling is only
		// logged. Outside that mode a failure reports BLE_READ_INTERNAL_ERR, else BLE_READ_NOTIFICATION_ENABLE.
		if (mReadByNotify) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "set notification err");
				// A failed descriptor write in notify mode also stops the read timer, since no
				// data notifications will follow.
				stopReadTimer();
				mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_INTERNAL_ERR, mReadProgress);
			} else {
				if (isEnable) {
					Log.i(TAG, "start recevi datas from notify.");
					mBleOperationStateCallback.bleDeviceReadStatus(address,
							ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_NOTIFICATION_ENABLE, mReadProgress);
				} else {
					Log.i(TAG, "read datas from notify success.");
				}
			}
		} else {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_INTERNAL_ERR, mReadProgress);
			} else {
				mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_NOTIFICATION_ENABLE, mReadProgress);
			}
		}

	}

	/**
	 * bleGattNotificationRead
	 */
	protected void bleGattNotificationRead(final String address, UUID characterUuid, int status, byte[] value) {
		// Notifications with a non-success status are dropped without any report.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (mBigNotificationChar != null && characterUuid.equals(mBigNotificationChar.getUuid())) {
				int ret = splicePackets(address, value);
				// A partial packet only resets the read timer; the read stays open for more
				// packets.
				if (ret != BIGDATA_OPERATE_COMPLETE) {
					clearReadTimer();
				} else {
					stopReadTimer();
					// Clearing the notification characteristic sends later notifications on that
					// UUID to the battery check or notificationValuesRead.
					mBigNotificationChar = null;
					mBleOperationStateCallback.bleDeviceReadStatus(address, ZalvaZoBleOperationState.BleDeviceReadStatus.BLE_READ_SUCC,
							mZalvaZoBleDataUnPacketAdapter.getTotalDataSize());
				}
			} else {
				// Battery notifications report their first byte; other characteristics are passed
				// to the subclass.
				if (characterUuid.equals(ZalvaZoGattInfo.BATTERY_LEVEL_UUID)) {
					Log.i(TAG, "battery level:  " + ZalvaZoAppUtils.bytes2HexStr(value));
					mBleOperationStateCallback.bleDeviceReadStatus(address, BleDeviceReadStatus.BLE_BATTERY_LEVEL,
							value[0]);
				} else {
					notificationValuesRead(address, characterUuid, status, value);
				}
			}
		}
	}

	/**
	 * bleGattInternalErr
	 */
	protected void bleGattInternalErr(final String address) {
		Log.i(TAG, "BluetoothGattCallback : bleGattInternalErr");
		// Closes the GATT, reports the error and then stops any pending connect timeout.
		mVigorApi.getZalvaZoBluetoothLeService().BluetoothGattClose(address);
		setBleConnectState(address, ZalvaZoBleOperationState.BleDeviceConnectStatus.BLE_CONNECT_INTERNAL_ERR);
		stopConnectTimer();
	}

	/**
	 * bleRemoteRssiValueRead
	 */
	protected void bleRemoteRssiValueRead(final String address, int status, int rssiValue) {
		Log.i(TAG, "BluetoothGattCallback : bleRemoteRssiValueRead " + rssiValue);
		// Failed RSSI reads are only logged and not reported.
		if (status == BluetoothGatt.GATT_SUCCESS && mBleOperationStateCallback != null)
			mBleOperationStateCallback.bleDeviceRemoteRssiValueRead(address,
					rssiValue);
	}

	/**
	 * 通知读值
	 *
	 * @param address
	 * @param characterUuid
	 * @param status
	 * @param value
	 */
	public abstract void notificationValuesRead(String address, UUID characterUuid, int status, byte[] value);


}
