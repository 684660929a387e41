/*
 * Drives a BLE smart watch through one process-wide instance. Public commands check the
 * connection, then queue a task on a three-thread pool; the task takes the static writeLock,
 * builds a ZalvaZoSWatchDataPack and writes it to the watch's write characteristic. The base proxy
 * reports progress back through the ZalvaZoBleOperationState methods implemented here, which
 * update mStates and post messages to WorkHandler. The handler offers each event first to the
 * listener of the current operation, then to the app-wide listener, and frees writeLock once a
 * write or read reaches a final status. Replies arrive as notifications, which are unpacked into
 * health data or streamed to the audio listener, and a self-rescheduling message polls RSSI.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.zalvazo.vigor.api.callback.ZalvaZoBleAudioDatasInterface;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState;
import cn.zalvazo.vigor.api.callback.ZalvaZoHealthDatasInterface;
import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;
import cn.zalvazo.vigor.api.common.ZalvaZoCustomTimer;
import cn.zalvazo.vigor.api.common.ZalvaZoCustomTimerCallback;
import cn.zalvazo.vigor.api.common.ZalvaZoGattInfo;
import cn.zalvazo.vigor.api.common.ZalvaZoLock;
import cn.zalvazo.vigor.api.core.ZalvaZoBaseProxy;
import cn.zalvazo.vigor.api.core.ZalvaZoVigorApi;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Only one instance exists, reached through getInstance; its constructor registers it with the
 * base as the receiver of all BLE status callbacks.
 */
public class ZalvaZoSWatchBleEntity extends ZalvaZoBaseProxy implements ZalvaZoBleOperationState {

	public interface OnRemoteDeviceRssiListener {
		public int OnRemoteDeviceRssiRead();
	}

	// log tag
	private static final String TAG = "ZalvaZo_Api_Wrist_Android";

	/**
	 * Bundle key under which every message posted to WorkHandler carries the address of the device
	 * the event belongs to.
	 */
	public static final String EXTRA_ADDR = "ADDRESS";

	private static final int DEFAULT_THREAD_POOL_SIZE = 3;

	private static ZalvaZoSWatchBleEntity mInstance = null;

	/**
	 * Shared by all commands. With three threads, up to three queued tasks can sit blocked in
	 * writeLock.lock() at once while the rest wait in the pool's queue, so writeLock, not the
	 * pool, is what keeps device access to one operation at a time.
	 */
	private static ThreadPoolExecutor mExecutor = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);

	private ZalvaZoVigorApi mVigorApi = null;

	private Handler mHostHandler = null;

	private ZalvaZoHealthDatasInterface mZalvaZoHealthDatasInterface = null;
	private ZalvaZoBleOperationState mZalvaZoBleOperationState = null;
	/**
	 * Listener of the operation holding writeLock: most queued tasks replace it with the caller's
	 * bos right after locking. It is not cleared when the operation ends, so later events such as
	 * connection changes or RSSI values also reach it first until another task replaces it.
	 */
	private ZalvaZoBleOperationState mSecondZalvaZoBleOperationState = null;
	/**
	 * Saved by the public readFromDevice so the private readFromDevice can build the request
	 * later, possibly from the notification-enabled callback rather than the task thread.
	 */
	private int mReadCommandType = 0;
	private int mReadControlType = 0;

	private ZalvaZoBleAudioDatasInterface mZalvaZoBleAudioDatasInterface = null;

	// remote device rssi read
	private OnRemoteDeviceRssiListener mOnRemoteDeviceRssiListener = null;
	// remote device rssi read period
	private int mRemoteRssiMonitorTime = 0;
	// remote device rssi read enable flag
	private boolean mIsRemoteRssiMonitor = false;

	// write lock
	private static ZalvaZoLock writeLock = new ZalvaZoLock();

	/**
	 * Phase of the single operation in flight, shared by all devices: tasks set READING or
	 * WRITEING while holding writeLock and the status callbacks return it to NORMAL.
	 * bleDeviceWriteStatus uses it to turn write failures of a read request into read statuses,
	 * and RSSI polling is skipped unless it is NORMAL.
	 */
	private int mStates = STATE_NORMAL;
	public static final int STATE_NORMAL = 0;
	public static final int STATE_READING = 1; // read on device
	public static final int STATE_WRITEING = 2; // write to device

	/**
	 * Message codes for WorkHandler: the first four relay a status from the callbacks below, and
	 * BLE_READ_RSSI_PERIOD drives the RSSI polling loop.
	 */
	public static final int BLE_CONNECT_STATES = 0;
	public static final int BLE_WRITE_STATES = 1;
	public static final int BLE_READ_STATES = 2;
	public static final int BLE_RSSI_READ = 3;
	public static final int BLE_READ_RSSI_PERIOD = 4;

	/**
	 * True from the audio start packet until the finish packet or a timeout; while set, every
	 * notification is passed raw to the audio listener.
	 */
	private boolean mAudionTransfering = false;
	private ZalvaZoCustomTimer mAudioReadTimer;

	/**
	 * Maps address to RSSI-polling flag. Polling reads only devices whose flag is true, while
	 * sendHeartPack walks every key whatever its flag.
	 */
	private Map<String, Boolean> mMonitorDevices = new HashMap<String, Boolean>();

	/**
	 * Service holding the two characteristics below: notifications from SMART_WRITSTBAND_NOTIFY
	 * carry the watch's replies, and every command is written to SMART_WRITSTBAND_WRITE_DATA.
	 */
	public static final UUID SMART_WRITSTBAND_SERVICE = UUID
			.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID SMART_WRITSTBAND_NOTIFY = UUID
			.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID SMART_WRITSTBAND_WRITE_DATA = UUID
			.fromString("0000fff3-0000-1000-8000-00805f9b34fb");

	private ZalvaZoCustomTimerCallback audioReadTimerCallback = new ZalvaZoCustomTimerCallback() {

		@Override
		protected void onTick(String ZalvaZoAudioReadTimer, int tick) {

		}

		// Fires when the timer from startAudioReadTimer runs out without being reset by a new
		// audio packet; clearing the flag stops later notifications from being forwarded as audio,
		// and the listener is told of the failure.
		@Override
		protected void onTimeout(String ZalvaZoAudioReadTimer) {
			Log.e(TAG, "ZalvaZo ble device audio read timeout");
			mAudionTransfering = false;
			if (mZalvaZoBleAudioDatasInterface != null) {
				mZalvaZoBleAudioDatasInterface.onAudioDatasErr();
			}
		}
	};

	/**
	 * Handler() with no Looper binds to the Looper of the calling thread, so the first getInstance
	 * call must come from a thread that has one, usually the main thread; every status listener is
	 * then invoked on that thread.
	 */
	private ZalvaZoSWatchBleEntity() {
		setZalvaZoBleOperationStateCb(this);
		mVigorApi = getZalvaZoVigorApiInstance();
		mHostHandler = new WorkHandler();
		setOnRemoteDeviceRssiMonitorTime(3000);
		mIsRemoteRssiMonitor = false;
	}

	public void setZalvaZoHealthDatasInterface(
			ZalvaZoHealthDatasInterface ZalvaZoHealthDatasInterface) {
		mZalvaZoHealthDatasInterface = ZalvaZoHealthDatasInterface;
	}

	/**
	 * App-wide listener: receives every relayed status that the per-operation listener is absent
	 * for or does not claim by returning true.
	 */
	public void setZalvaZoBleOperationState(
			ZalvaZoBleOperationState ZalvaZoBleOperationState) {
		mZalvaZoBleOperationState = ZalvaZoBleOperationState;
	}

	public void setOnRemoteDeviceRssiListener(
			OnRemoteDeviceRssiListener OnRemoteDeviceRssiListener) {
		mOnRemoteDeviceRssiListener = OnRemoteDeviceRssiListener;
	}

	/**
	 * Records the flag for addr and restarts the polling chain through readRemoteRssiPeriod.
	 * Passing false keeps the chain running but skips this device at each poll.
	 */
	public void monitorRemoteDeviceRssiValue(String addr, boolean enable) {
		mIsRemoteRssiMonitor = enable;

		if (!mMonitorDevices.containsKey(addr)) {
			mMonitorDevices.put(addr, enable);
		} else {
			mMonitorDevices.remove(addr);
			mMonitorDevices.put(addr, enable);
		}

		readRemoteRssiPeriod(addr);
	}

	/**
	 * Empties the map that both RSSI polling and sendHeartPack iterate, so neither reaches any
	 * device afterwards; the polling message itself keeps rescheduling.
	 */
	public void clearMonitorDevices() {
		mMonitorDevices.clear();
	}

	/**
	 * Milliseconds between RSSI polls; the constructor sets 3000. A new value takes effect at the
	 * next reschedule, because each poll reads the field when it posts the following one.
	 */
	public void setOnRemoteDeviceRssiMonitorTime(int time) {
		mRemoteRssiMonitorTime = time;
	}

	public void setOnZalvaZoBleAudioDatasInterface(
			ZalvaZoBleAudioDatasInterface ZalvaZoBleAudioDatasInterface) {
		mZalvaZoBleAudioDatasInterface = ZalvaZoBleAudioDatasInterface;
	}

	/**
	 * Returns the shared phase, not a per-device one: STATE_NORMAL, STATE_READING or
	 * STATE_WRITEING.
	 */
	public int getStatus() {
		return mStates;
	}

	/**
	 * Runs on the Looper captured in the constructor and turns callback statuses into listener
	 * calls there. For each relayed status the per-operation listener is asked first; the app-wide
	 * listener gets the event only if that one is absent or returns false.
	 */
	private class WorkHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BLE_CONNECT_STATES:
				BleDeviceConnectStatus sta = (BleDeviceConnectStatus) msg.obj;
				boolean conHandlerBySub = false;
				if (mSecondZalvaZoBleOperationState != null) {
					conHandlerBySub = mSecondZalvaZoBleOperationState
							.bleDeviceConnectStatus(msg.getData().getString(
									EXTRA_ADDR), sta);
				}

				if (!conHandlerBySub)
					if (mZalvaZoBleOperationState != null)
						mZalvaZoBleOperationState.bleDeviceConnectStatus(msg
								.getData().getString(EXTRA_ADDR), sta);
				break;

			case BLE_WRITE_STATES:
				BleDeviceWriteStatus wSta = (BleDeviceWriteStatus) msg.obj;
				boolean writeHandlerBySub = false;
				if (mSecondZalvaZoBleOperationState != null) {
					writeHandlerBySub = mSecondZalvaZoBleOperationState
							.bleDeviceWriteStatus(msg.getData().getString(
									EXTRA_ADDR), wSta, msg.arg1);
				}
				if (!writeHandlerBySub)
					if (mZalvaZoBleOperationState != null)
						mZalvaZoBleOperationState.bleDeviceWriteStatus(msg
								.getData().getString(EXTRA_ADDR), wSta,
								msg.arg1);
				// BLE_WRITEING reports progress of an ongoing write; any other write status ends
				// the operation, so writeLock is freed here, on the handler thread rather than the
				// pool thread that locked it, letting the next queued task proceed.
				if (wSta != BleDeviceWriteStatus.BLE_WRITEING)
					writeLock.unlock();
				break;

			case BLE_READ_STATES:
				BleDeviceReadStatus rSta = (BleDeviceReadStatus) msg.obj;
				boolean readHandlerBySub = false;
				if (mSecondZalvaZoBleOperationState != null) {
					readHandlerBySub = mSecondZalvaZoBleOperationState
							.bleDeviceReadStatus(msg.getData().getString(
									EXTRA_ADDR), rSta, msg.arg1);
				}
				if (!readHandlerBySub)
					if (mZalvaZoBleOperationState != null)
						mZalvaZoBleOperationState.bleDeviceReadStatus(msg
								.getData().getString(EXTRA_ADDR), rSta,
								msg.arg1);
				// BLE_READING and BLE_BATTERY_LEVEL keep the lock. Any other read status relayed
				// here ends the read and frees writeLock, including the BLE_READ_INTERNAL_ERR
				// posted when a read request cannot be written.
				if (rSta != BleDeviceReadStatus.BLE_READING
						&& rSta != BleDeviceReadStatus.BLE_BATTERY_LEVEL)
					writeLock.unlock();
				break;
			case BLE_RSSI_READ:
				int rssi = msg.arg1;
				boolean rssiHandlerBySub = false;
				if (mSecondZalvaZoBleOperationState != null) {
					rssiHandlerBySub = mSecondZalvaZoBleOperationState
							.bleDeviceRemoteRssiValueRead(msg.getData()
									.getString(EXTRA_ADDR), rssi);
				}
				if (!rssiHandlerBySub)
					if (mZalvaZoBleOperationState != null)
						mZalvaZoBleOperationState.bleDeviceRemoteRssiValueRead(
								msg.getData().getString(EXTRA_ADDR), rssi);
				break;
			// One poll of the RSSI loop: while no read or write is in progress it asks the API for
			// the RSSI of each enabled, connected device, and the values return through
			// bleDeviceRemoteRssiValueRead as BLE_RSSI_READ. When busy the poll is skipped, not
			// postponed.
			case BLE_READ_RSSI_PERIOD:
				if (mStates == STATE_NORMAL) {
					for (String key : mMonitorDevices.keySet()) {
						if (mMonitorDevices.get(key) == true) {
							if (!isConnect(key)) {
								Log.w(TAG, "no device connected");
							} else {
								getZalvaZoVigorApiInstance().readRemoteRssiValue(
										key);
							}
						}
					}
				}
				// Reschedules whatever the outcome, so once started the loop keeps running; the
				// address carried along is not used by the poll, which reads the whole map.
				Message next = new Message();
				Bundle b = new Bundle();
				b.putString(EXTRA_ADDR, msg.getData().getString(EXTRA_ADDR));
				next.setData(b);
				next.what = BLE_READ_RSSI_PERIOD;
				mHostHandler.sendMessageDelayed(next, mRemoteRssiMonitorTime);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Lazily creates the single instance on the first call; see the constructor for the Looper
	 * requirement that call carries.
	 */
	public static ZalvaZoSWatchBleEntity getInstance() {
		if (mInstance == null) {
			mInstance = new ZalvaZoSWatchBleEntity();

			mInstance.mSecondZalvaZoBleOperationState = null;
		}

		return mInstance;
	}

	/**
	 * removeMessages drops any pending poll first, so repeated calls keep one chain instead of
	 * stacking several, each of which would add more RSSI reads per period.
	 */
	private void readRemoteRssiPeriod(String addr) {
		mHostHandler.removeMessages(BLE_READ_RSSI_PERIOD);
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString(EXTRA_ADDR, addr);
		msg.setData(b);
		msg.what = BLE_READ_RSSI_PERIOD;
		mHostHandler.sendMessageDelayed(msg, mRemoteRssiMonitorTime);
	}

	/**
	 * Callback from the base for connection changes on any device. Every status resets mStates to
	 * NORMAL. On disconnect writeLock is freed so queued tasks are not left waiting; on success a
	 * time sync and notification enabling are queued. The status is then relayed through
	 * WorkHandler, and the return value is always false.
	 */
	@Override
	public boolean bleDeviceConnectStatus(final String addr,
			BleDeviceConnectStatus sta) {
		Log.e(TAG, "bleDeviceConnectStatus : " + mStates);

		mStates = STATE_NORMAL;
		if (sta == BleDeviceConnectStatus.BLE_DISCONNECT) {
			Log.e(TAG,
					"bleDeviceConnectStatus : BLE_DISCONNECT");
			writeLock.unlock();
		} else if (sta == BleDeviceConnectStatus.BLE_CONNECT_INTERNAL_ERR) {
			Log.e(TAG,
					"bleDeviceConnectStatus : BLE_CONNECT_INTERNAL_ERR");
		} else if (sta == BleDeviceConnectStatus.BLE_CONNECT_SUC) {
			Log.e(TAG,
					"bleDeviceConnectStatus : BLE_CONNECT_SUC");
			// Both calls only queue tasks on mExecutor; each waits on writeLock, so the time write
			// and the notification enabling reach the device one after the other, in whichever
			// order the pool threads get the lock.
			syncSystemTime(addr, null);
			enableNotification(addr);
		} else if (sta == BleDeviceConnectStatus.BLE_CONNECT_TIMEOUT) {
			Log.e(TAG,
					"bleDeviceConnectStatus : BLE_CONNECT_TIMEOUT");
		} else if (sta == BleDeviceConnectStatus.BLE_CONNECT_CONNECTING) {
			Log.e(TAG,
					"bleDeviceConnectStatus : BLE_CONNECT_CONNECTING");
		}

		if (mHostHandler != null) {
			Message msg = Message.obtain(mHostHandler);
			msg.what = BLE_CONNECT_STATES;
			msg.obj = sta;
			Bundle b = new Bundle();
			b.putString(EXTRA_ADDR, addr);
			msg.setData(b);
			mHostHandler.sendMessage(msg);
		}
		Log.e(TAG, "bleDeviceConnectStatus : " + mStates);
		return false;
	}

	/**
	 * Write progress from the base. A final status (success, internal error, timeout) returns a
	 * plain write to NORMAL. When the write was the request half of a read (mStates is READING),
	 * success is swallowed because the reply comes as a read status, and a failure is reported as
	 * the matching read status, so the listener sees bleDeviceReadStatus and the handler's read
	 * branch frees writeLock.
	 */
	@Override
	public boolean bleDeviceWriteStatus(final String addr, BleDeviceWriteStatus sta,
			int progress) {
		Log.e(TAG, "bleDeviceWriteStatus : " + mStates);

		if (sta == BleDeviceWriteStatus.BLE_WRITE_SUCC) {
			Log.e(TAG,
					"bleDeviceWriteStatus : BLE_WRITE_SUCC");
			if (mStates == STATE_WRITEING) {
				mStates = STATE_NORMAL;
			}
		} else if (sta == BleDeviceWriteStatus.BLE_WRITE_INTERNAL_ERR) {
			Log.e(TAG,
					"bleDeviceWriteStatus : BLE_WRITE_INTERNAL_ERR");
			if (mStates == STATE_WRITEING) {
				mStates = STATE_NORMAL;
			}
		} else if (sta == BleDeviceWriteStatus.BLE_WRITE_TIMEOUT) {
			Log.e(TAG,
					"bleDeviceWriteStatus : BLE_WRITE_TIMEOUT");
			if (mStates == STATE_WRITEING) {
				mStates = STATE_NORMAL;
			}
		}

		// Reached only while READING, for the write of a read request: its final status is not
		// relayed as a write status, and other statuses in this state, such as BLE_WRITEING, are
		// dropped.
		if (mStates == STATE_READING) {
			if (sta == BleDeviceWriteStatus.BLE_WRITE_SUCC) {
			} else if (sta == BleDeviceWriteStatus.BLE_WRITE_INTERNAL_ERR) {
				Message msg = Message.obtain(mHostHandler);
				msg.what = BLE_READ_STATES;
				msg.obj = BleDeviceReadStatus.BLE_READ_INTERNAL_ERR;
				msg.arg1 = progress;
				Bundle b = new Bundle();
				b.putString(EXTRA_ADDR, addr);
				msg.setData(b);
				mHostHandler.sendMessage(msg);
				mStates = STATE_NORMAL;
			} else if (sta == BleDeviceWriteStatus.BLE_WRITE_TIMEOUT) {
				Message msg = Message.obtain(mHostHandler);
				msg.what = BLE_READ_STATES;
				msg.obj = BleDeviceReadStatus.BLE_READ_TIMEOUT;
				msg.arg1 = progress;
				Bundle b = new Bundle();
				b.putString(EXTRA_ADDR, addr);
				msg.setData(b);
				mHostHandler.sendMessage(msg);
				mStates = STATE_NORMAL;
			}
		} else {
			if (mHostHandler != null) {
				Message msg = Message.obtain(mHostHandler);
				msg.what = BLE_WRITE_STATES;
				msg.obj = sta;
				msg.arg1 = progress;
				Bundle b = new Bundle();
				b.putString(EXTRA_ADDR, addr);
				msg.setData(b);
				mHostHandler.sendMessage(msg);
			}
			Log.e(TAG, "bleDeviceWriteStatus : " + mStates);
		}
		return false;
	}

	/**
	 * Read progress from the base. Final statuses reset mStates and are relayed, which frees
	 * writeLock in the handler. BLE_READ_NOTIFICATION_ENABLE is consumed here: during a read it
	 * sends the waiting request, otherwise it ends a notification-enabling task by freeing the
	 * lock. BLE_BATTERY_LEVEL is consumed too, passing progress as the level to the health
	 * listener. Other statuses such as BLE_READING are relayed unchanged.
	 */
	@Override
	public boolean bleDeviceReadStatus(final String addr,
			BleDeviceReadStatus sta, int progress) {
		Log.e(TAG, "bleDeviceReadStatus : " + mStates);

		if (sta == BleDeviceReadStatus.BLE_READ_SUCC) {
			Log.e(TAG,
					"BleDeviceReadStatus : BLE_READ_SUCC");
			mStates = STATE_NORMAL;
		} else if (sta == BleDeviceReadStatus.BLE_READ_INTERNAL_ERR) {
			Log.e(TAG,
					"BleDeviceReadStatus : BLE_READ_INTERNAL_ERR");
			mStates = STATE_NORMAL;
		} else if (sta == BleDeviceReadStatus.BLE_READ_TIMEOUT) {
			Log.e(TAG,
					"BleDeviceReadStatus : BLE_READ_TIMEOUT");
			mStates = STATE_NORMAL;
		} else if (sta == BleDeviceReadStatus.BLE_READ_NOTIFICATION_ENABLE) {
			Log.e(TAG,
					"BleDeviceReadStatus : BLE_READ_NOTIFICATION_ENABLE");
			// READING here means the public readFromDevice found notifications still off and left
			// the request to this event; the request is written now, and if that fails an internal
			// error is relayed so the handler frees the lock.
			if (mStates == STATE_READING) {
				if (!readFromDevice(addr)) {
					Message msg = Message.obtain(mHostHandler);
					msg.what = BLE_READ_STATES;
					msg.obj = BleDeviceReadStatus.BLE_READ_INTERNAL_ERR;
					msg.arg1 = progress;
					Bundle b = new Bundle();
					b.putString(EXTRA_ADDR, addr);
					msg.setData(b);
					mHostHandler.sendMessage(msg);
				}
			} else {
				// sta is BLE_READ_NOTIFICATION_ENABLE in this branch, so the test always passes
				// and the lock held by the task that turned notifications on is freed.
				if (sta != BleDeviceReadStatus.BLE_READING
						&& sta != BleDeviceReadStatus.BLE_BATTERY_LEVEL) {

					writeLock.unlock();
				}
			}
			return false;
		} else if (sta == BleDeviceReadStatus.BLE_BATTERY_LEVEL) {
			// notify bat level
			Log.e(TAG,
					"BleDeviceReadStatus : BLE_BATTERY_LEVEL");
			if (mZalvaZoHealthDatasInterface != null) {
				mZalvaZoHealthDatasInterface.onBatteryLevelReceived(progress);
			}
			return false;
		}
		if (mHostHandler != null) {
			Message msg = Message.obtain(mHostHandler);
			msg.what = BLE_READ_STATES;
			msg.obj = sta;
			msg.arg1 = progress;
			Bundle b = new Bundle();
			b.putString(EXTRA_ADDR, addr);
			msg.setData(b);
			mHostHandler.sendMessage(msg);
		}
		Log.e(TAG, "bleDeviceReadStatus : " + mStates);
		return false;
	}

	/**
	 * Posts the value so listeners receive it on the handler thread, like every other status.
	 */
	@Override
	public boolean bleDeviceRemoteRssiValueRead(final String addr, int value) {
		Log.e(TAG, "bleDeviceRemoteRssiValueRead : " + value
				+ "  " + addr);

		if (mHostHandler != null) {
			Message msg = Message.obtain(mHostHandler);
			msg.what = BLE_RSSI_READ;
			msg.arg1 = value;
			Bundle b = new Bundle();
			b.putString(EXTRA_ADDR, addr);
			msg.setData(b);
			mHostHandler.sendMessage(msg);
		}

		return false;
	}

	/**
	 * Sends a time sync to each monitored address that is connected, whatever its RSSI flag. The
	 * extra thread only calls syncSystemTime, which itself just queues a task, so nothing here
	 * waits for the device.
	 */
	public void sendHeartPack() {
		for (final String key : mMonitorDevices.keySet()) {
			if (!isConnect(key)) {
				Log.w(TAG, "heart no device connected");
			} else {
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						getInstance().syncSystemTime(key, null);
					}
				});

				thread.start();
			}
		}
	}

	/**
	 * Builds one log entry listing each GATT service of addr with its type and UUID, each followed
	 * by the UUIDs of its characteristics.
	 */
	private void bleDeviceConnected(String addr) {
		StringBuilder sb = new StringBuilder();
		for (BluetoothGattService s : mVigorApi.getSupportedGattServices(addr)) {
			sb.append("serviceType: ")
					.append((s.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY) ? "PRIMARY"
							: "SECONDARY").append("  ");
			sb.append("serviceUUid: ").append(s.getUuid()).append("\n");

			for (BluetoothGattCharacteristic cha : s.getCharacteristics()) {
				sb.append("character: " + cha.getUuid() + "\n");
			}
		}
		Log.e(TAG, "BluetoothGattService : "
				+ sb.toString());
	}

	/**
	 * Called for every notification. A new unpacker is bound to the current health listener and
	 * passed to setZalvaZoBleDataUnPacketAdapter before parsing, so the mCommandType and
	 * mSysControlType that the audio check reads come from this packet.
	 */
	@Override
	public void notificationValuesRead(String addr, UUID characterUUID,
			int propertie, byte[] value) {
		ZalvaZoSWatchDataUnPacketEntity unpackEntity = new ZalvaZoSWatchDataUnPacketEntity();

		if (mZalvaZoHealthDatasInterface != null)
			unpackEntity.setZalvaZoHealthDatasInterface(mZalvaZoHealthDatasInterface);

		setZalvaZoBleDataUnPacketAdapter(unpackEntity);

		unpackEntity.unpackPacket(value);

		handleAudioDatas(unpackEntity, value);
	}

	/**
	 * Example: notifications A (command 16, control 4), B (any), C (control 2). A sets
	 * mAudionTransfering, fires onAudioDatasStart and starts the timer, then falls into the block
	 * below, so A's own bytes are forwarded too. B is forwarded and resets the timer. C is
	 * forwarded, then ends the transfer with onAudioDatasFinish and stops the timer; C's command
	 * type is not checked.
	 */
	private void handleAudioDatas(ZalvaZoSWatchDataUnPacketEntity unpackEntity,
			byte[] value) {
		// command type 16 with control type 4 starts an audio transfer, control type 2 finishes it
		if (unpackEntity.mCommandType == 16) {
			if (mAudionTransfering == false) {
				if (unpackEntity.mSysControlType == 4) {
					Log.e("Test", "--> SYS_CONTROL_AUDIO_START");
					mAudionTransfering = true;
					if (mZalvaZoBleAudioDatasInterface != null) {
						mZalvaZoBleAudioDatasInterface.onAudioDatasStart();
					}

					startAudioReadTimer();
				}
			}
		}

		if (mAudionTransfering) {
			if (mZalvaZoBleAudioDatasInterface != null) {
				mZalvaZoBleAudioDatasInterface.onAudioDatas(value);
			}
			// Every audio packet restarts the inactivity count, so onTimeout fires only after a
			// gap with no notifications.
			clearAudioReadTimer();

			if (mAudionTransfering) {
				if (unpackEntity.mSysControlType == 2) {
					Log.e("Test", "--> SYS_CONTROL_AUDIO_FINISH");
					mAudionTransfering = false;
					if (mZalvaZoBleAudioDatasInterface != null) {
						mZalvaZoBleAudioDatasInterface.onAudioDatasFinish();
					}

					stopAudioReadTimer();
				}
			}
		}
	}

	/**
	 * Creates the timer whose onTimeout ends a stalled transfer; clearAudioReadTimer and
	 * stopAudioReadTimer act on whichever timer this last stored.
	 */
	private void startAudioReadTimer() {
		mAudioReadTimer = new ZalvaZoCustomTimer("ZalvaZoAudioReadTimer", null,
				10, audioReadTimerCallback);
	}

	private void clearAudioReadTimer() {
		if (mAudioReadTimer != null)
			mAudioReadTimer.resetTimeTick();
	}

	/**
	 * Nulling the field makes later clearAudioReadTimer calls do nothing until the next transfer
	 * starts a new timer.
	 */
	private void stopAudioReadTimer() {
		if (mAudioReadTimer != null) {
			mAudioReadTimer.stop();
			mAudioReadTimer = null;
		}
	}

	/**
	 * Queued after a successful connection. If notifications on the notify characteristic are
	 * already on, or turning them on fails, the lock is freed at once; otherwise it stays held
	 * until BLE_READ_NOTIFICATION_ENABLE arrives in bleDeviceReadStatus, so queued commands wait
	 * until replies can be received.
	 */
	private void enableNotification(final String addr) {
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					writeLock.lock();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				BluetoothGattCharacteristic c = mVigorApi.getGattCharacteristic(
						addr, SMART_WRITSTBAND_SERVICE, SMART_WRITSTBAND_NOTIFY);
				boolean enabled = mVigorApi.isNotificationEnabled(addr, c);

				if (enabled || !setCharacteristicNotification(addr, c, true))
					writeLock.unlock();

			}
		});
	}

	/**
	 * @return false if the write fails
	 */
	private boolean readFromDevice(String addr) {
		// Writes a request built from mReadCommandType and mReadControlType with no payload and
		// command type 2 set to 0, and installs a fresh unpacker for the reply. The caller must
		// hold writeLock. The lock is not freed here on failure; callers post
		// BLE_READ_INTERNAL_ERR instead, which the handler turns into a release.
		mStates = STATE_READING;
		ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(mReadCommandType,
				mReadControlType, 0, null, 0);
		pack.setCommandType2(0);

		ZalvaZoSWatchDataPacketEntity packetEntity = new ZalvaZoSWatchDataPacketEntity(pack);
		setZalvaZoBleDataPacketAdapter(packetEntity);

		ZalvaZoSWatchDataUnPacketEntity unpackEntity = new ZalvaZoSWatchDataUnPacketEntity();

		if (mZalvaZoHealthDatasInterface != null)
			unpackEntity.setZalvaZoHealthDatasInterface(mZalvaZoHealthDatasInterface);

		setZalvaZoBleDataUnPacketAdapter(unpackEntity);

		return writeDevice(addr, mVigorApi.getGattCharacteristic(addr,
				SMART_WRITSTBAND_SERVICE, SMART_WRITSTBAND_WRITE_DATA), false,
				BLE_READ_STATES);

	}

	public boolean oadUpgrade(String addr, ZalvaZoBleOperationState ZalvaZoBleOperationState,
			String filePath) {
		boolean retValue = false;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			return retValue;
		}

		return retValue;
	}

	/**
	 * Installs a new unpacker bound to the health listener set at this moment; a listener set
	 * later is not seen by this unpacker.
	 */
	public void enableMonitorDevice() {
		ZalvaZoSWatchDataUnPacketEntity unpackEntity = new ZalvaZoSWatchDataUnPacketEntity();

		if (mZalvaZoHealthDatasInterface != null)
			unpackEntity.setZalvaZoHealthDatasInterface(mZalvaZoHealthDatasInterface);

		setZalvaZoBleDataUnPacketAdapter(unpackEntity);
	}

	/**
	 * @param addr
	 * @param comType
	 * @param sysType
	 * @param params
	 * @return false if the write fails
	 */
	synchronized private boolean writeToDevice(String addr, int comType,
			int sysType, int params, byte[] data) {
		// Core write for commands, and the caller must already hold writeLock. When the device is
		// not connected, or writeDevice fails, the lock is freed here so a failed write does not
		// leave the next task waiting. On success it is freed when WorkHandler sees a final write
		// status. The payload length comes from data, or is 0 when data is null.
		boolean ret = false;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			writeLock.unlock();
			return ret;
		}
		mStates = STATE_WRITEING;

		ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(comType, sysType,
				params, data, data != null ? data.length : 0);

		ZalvaZoSWatchDataPacketEntity packetEntity = new ZalvaZoSWatchDataPacketEntity(pack);
		setZalvaZoBleDataPacketAdapter(packetEntity);

		ret = writeDevice(addr, mVigorApi.getGattCharacteristic(addr,
				SMART_WRITSTBAND_SERVICE, SMART_WRITSTBAND_WRITE_DATA), true,
				BLE_READ_STATES);
		if (!ret)
			writeLock.unlock();

		return ret;
	}

	/**
	 * Same as the overload above, plus externParm attached to the pack with setExternParm;
	 * commands here use it for a vibration mode, a time or a threshold.
	 */
	synchronized private boolean writeToDevice(String addr, int comType,
			int sysType, int params, byte[] data, byte[] externParm) {
		boolean ret = false;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			writeLock.unlock();
			return ret;
		}
		mStates = STATE_WRITEING;

		ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(comType, sysType,
				params, data, data != null ? data.length : 0);
		pack.setExternParm(externParm);
		ZalvaZoSWatchDataPacketEntity packetEntity = new ZalvaZoSWatchDataPacketEntity(pack);
		setZalvaZoBleDataPacketAdapter(packetEntity);

		ret = writeDevice(addr, mVigorApi.getGattCharacteristic(addr,
				SMART_WRITSTBAND_SERVICE, SMART_WRITSTBAND_WRITE_DATA), true,
				BLE_READ_STATES);
		if (!ret)
			writeLock.unlock();

		return ret;
	}

	/**
	 * Note the parameter order: command2Type comes after comType but before sysType.
	 * clearHealthDatas passes (2, 0, 254, 0, null, null), meaning comType 2, command2Type 0,
	 * sysType 254, params 0.
	 */
	synchronized private boolean writeToDevice(String addr, int comType,
			int command2Type, int sysType, int params, byte[] data,
			byte[] externParm) {
		boolean ret = false;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			writeLock.unlock();
			return ret;
		}
		mStates = STATE_WRITEING;

		ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(comType, sysType,
				params, data, data != null ? data.length : 0);
		pack.setExternParm(externParm);
		pack.setCommandType2(command2Type);
		ZalvaZoSWatchDataPacketEntity packetEntity = new ZalvaZoSWatchDataPacketEntity(pack);
		setZalvaZoBleDataPacketAdapter(packetEntity);

		ret = writeDevice(addr, mVigorApi.getGattCharacteristic(addr,
				SMART_WRITSTBAND_SERVICE, SMART_WRITSTBAND_WRITE_DATA), true,
				BLE_READ_STATES);
		if (!ret)
			writeLock.unlock();

		return ret;
	}

	/**
	 * Delegates with no per-operation listener.
	 */
	public boolean writeFileToDevice(String addr, int comType, int sysType,
			int controlValue, byte[] externParams, String filePath) {
		return writeFileToDevice(addr, comType, sysType, controlValue,
				externParams, filePath, null);
	}

	/**
	 * Queues a write whose pack is built from filePath instead of a byte array; true only means
	 * the task was queued. Status and lock release follow the same path as writeToDevice, but the
	 * task does not recheck the connection.
	 */
	public boolean writeFileToDevice(final String addr, final int comType,
			final int sysType, final int controlValue,
			final byte[] externParams, final String filePath,
			final ZalvaZoBleOperationState bos) {
		boolean retValue = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			retValue = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// Set only after locking, so it replaces the previous operation's listener
					// only once that operation has freed writeLock.
					mSecondZalvaZoBleOperationState = bos;
					mStates = STATE_WRITEING;
					ZalvaZoSWatchDataPack pack = new ZalvaZoSWatchDataPack(comType,
							sysType, controlValue, filePath);
					pack.setExternParm(externParams);

					ZalvaZoSWatchDataPacketEntity packetEntity = new ZalvaZoSWatchDataPacketEntity(
							pack);
					setZalvaZoBleDataPacketAdapter(packetEntity);

					if (!writeDevice(
							addr,
							mVigorApi.getGattCharacteristic(addr,
									SMART_WRITSTBAND_SERVICE,
									SMART_WRITSTBAND_WRITE_DATA), true,
							BLE_READ_STATES))
						writeLock.unlock();
				}
			});
		}
		return retValue;
	}

	/**
	 * Delegates with no per-operation listener.
	 */
	public boolean readFromDevice(String addr, int command, int sysType) {
		return readFromDevice(addr, command, sysType, null);
	}

	/**
	 * Starts a two-step read: the reply arrives on the notify characteristic, so notifications
	 * must be on before the request is written. If readByNotify returns false,
	 * BLE_READ_INTERNAL_ERR is posted at once. If it returns true and notifications are already
	 * on, the request is written now. If true but still off, bleDeviceReadStatus writes the
	 * request when BLE_READ_NOTIFICATION_ENABLE arrives.
	 */
	public boolean readFromDevice(final String addr, final int command,
			final int sysType, final ZalvaZoBleOperationState bos) {
		boolean retValue = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			retValue = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					mReadCommandType = command;
					mReadControlType = sysType;
					// Set before readByNotify so that the notification-enabled status that follows
					// is treated as part of this read.
					mStates = STATE_READING;

					BluetoothGattCharacteristic c = mVigorApi
							.getGattCharacteristic(addr, SMART_WRITSTBAND_SERVICE,
									SMART_WRITSTBAND_NOTIFY);
					boolean notifying = readByNotify(addr, c);

					// False only when readByNotify succeeded and notifications are still off; that
					// case continues in bleDeviceReadStatus.
					if (!notifying || getZalvaZoVigorApiInstance().isNotificationEnabled(addr,
							c)) {
						if (!notifying || !readFromDevice(addr)) {
							Message msg = Message.obtain(mHostHandler);
							msg.what = BLE_READ_STATES;
							msg.obj = BleDeviceReadStatus.BLE_READ_INTERNAL_ERR;
							Bundle b = new Bundle();
							b.putString(EXTRA_ADDR, addr);
							msg.setData(b);
							mHostHandler.sendMessage(msg);
						}
					}
				}
			});
		}
		return retValue;
	}

	public boolean readAllHealthDatas(String addr,
			ZalvaZoBleOperationState bos) {
		return readFromDevice(addr, 2, 255, bos);
	}

	public boolean readFirmwareVersion(String addr,
			ZalvaZoBleOperationState bos) {
		return readFromDevice(addr, 1, 254, bos);
	}

	/**
	 * Incoming-call alert, command 3 and sysType 16, with the number encoded in GB2312 as the
	 * payload; a null number sends no payload.
	 */
	public boolean notificationCall(final String addr, final String number,
			final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					byte[] b = null;
					try {
						if (number != null)
							b = number.getBytes("GB2312");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					writeToDevice(addr, 3, 16, 0,
							number == null ? null : b, null);
				}
			});

		}
		return ret;
	}

	/**
	 * Same as the overload above, plus a four-byte extern parameter whose byte 1 holds the
	 * vibration mode index while the other bytes stay zero; mode must not be null.
	 */
	public boolean notificationCall(final String addr, final String number,
			final VibrateMode mode, final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					byte[] b = null;
					byte[] m = new byte[4];
					m[1] = (byte) mode.getIndex();
					try {
						if (number != null)
							b = number.getBytes("GB2312");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					writeToDevice(addr, 3, 16, 0,
							number == null ? null : b, m);
				}
			});

		}
		return ret;
	}

	/**
	 * The payload is the number followed by the body, both GB2312, and params is the encoded
	 * length of the number, which marks where the body starts. Example: number "10086" and body
	 * "Hi" give a 7-byte payload with params 5.
	 */
	public boolean notificationSMS(final String addr, final String number,
			final String body, final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					byte[] b = null;
					byte[] n = null;
					try {
						if (number != null && body != null) {
							final String numberAndBody = new String(
									number.toString() + body.toString());
							b = numberAndBody.getBytes("GB2312");
						}
						// A hidden sender (null number) sends an empty number and, like a null
						// body, no payload.
						final String peer = number == null ? "" : number;
						n = peer.getBytes("GB2312");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					writeToDevice(addr, 3, 34, n.length, b);
				}
			});

		}
		return ret;
	}

	/**
	 * Same as the overload above, with the vibration mode in byte 1 of a four-byte extern
	 * parameter.
	 */
	public boolean notificationSMS(final String addr, final String number,
			final String body, final VibrateMode mode,
			final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					byte[] b = null;
					byte[] n = null;
					byte[] m = new byte[4];
					m[1] = (byte) mode.getIndex();
					try {
						if (number != null && body != null) {
							final String numberAndBody = new String(
									number.toString() + body.toString());
							b = numberAndBody.getBytes("GB2312");
						}
						final String peer = number == null ? "" : number;
						n = peer.getBytes("GB2312");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					writeToDevice(addr, 3, 34, n.length, b, m);
				}
			});

		}
		return ret;
	}

	/**
	 * Same layout as notificationSMS with type in place of the number: the payload is type then
	 * body, and params is the encoded length of type. type is required, since new String(type)
	 * runs even when body is null.
	 */
	public boolean notificationMsg(final String addr, final String type,
			final String body, final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					byte[] b = null;
					byte[] n = null;
					try {
						if (body != null) {
							final String msgTypeAndBody = new String(
									type.toString() + body.toString());
							b = msgTypeAndBody.getBytes("GB2312");
						}
						final String msgType = new String(type);
						n = msgType.getBytes("GB2312");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					writeToDevice(addr, 3, 49, n.length, b);
				}
			});

		}
		return ret;
	}

	/**
	 * Same layout with the card number no as the prefix of text and params set to its encoded
	 * length, under sysType 80. no is required, since new String(no) runs even when text is null.
	 */
	public boolean writeUserCardInfo(final String addr, final String no, final String text,
			final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					byte[] b = null;
					byte[] n = null;
					try {
						if (text != null) {
							final String numberAndBody = new String(
									no.toString() + text.toString());
							b = numberAndBody.getBytes("GB2312");
						}
						final String peer = new String(no);
						n = peer.getBytes("GB2312");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					writeToDevice(addr, 3, 80, n.length, b);
				}
			});
		}
		return ret;
	}

	public boolean sendMusicInfo(final String addr, final String artist, final String track,
			final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					byte[] b = null;
					byte[] n = null;
					try {
						// The payload is artist then track, with params set to the encoded length
						// of artist. A missing artist counts as empty.
						if (track != null) {
							final String numberAndBody = new String(
									(artist == null ? "" : artist) + track.toString());
							b = numberAndBody.getBytes("GB2312");
						}
						final String peer = artist == null ? "" : artist;
						n = peer.getBytes("GB2312");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					writeToDevice(addr, 64, 1, n.length, b);
				}
			});
		}
		return ret;
	}

	/**
	 * Sends a calendar reminder: params carries type, the payload is the GB2312 content, and the
	 * extern parameter is the trigger time in local seconds passed through int2Bytes.
	 */
	public boolean setCalendarEvent(final String addr, final int type, final long trigerAt,
			final String content, final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					byte[] textDatas = null;
					try {
						if (content != null)
							textDatas = content.getBytes("GB2312");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Converts epoch milliseconds to seconds, then adds the zone's raw offset,
					// truncated to whole minutes and turned back into seconds, giving local
					// wall-clock seconds without daylight saving, which getRawOffset excludes.
					// Example: trigerAt 1000000000000 in a UTC+8 zone gives 1000000000 + 480*60 =
					// 1000028800.
					final int triggerTime = (int) (trigerAt / 1000 + (int) TimeUnit.MINUTES
							.convert(TimeZone.getDefault().getRawOffset(),
									TimeUnit.MILLISECONDS) * 60);
					byte[] intDatas = ZalvaZoAppUtils.int2Bytes(triggerTime);
					writeToDevice(addr, 1, 129, type,
							textDatas, intDatas);
				}
			});
		}
		return ret;
	}

	/**
	 * synchronized only guards the queuing; the write itself waits on writeLock like the others.
	 * It uses command 1, sysType 80, with the threshold in the extern parameter.
	 */
	public synchronized boolean setAntiLostRssi(final String addr, final int rssi,
			final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					byte[] intDatas = ZalvaZoAppUtils.int2Bytes(rssi);
					writeToDevice(addr, 1, 80, 0,
							null, intDatas);
				}
			});
		}
		return ret;
	}

	/**
	 * Same command 1, sysType 128 as syncSystemTime, but with the user data as payload; the
	 * current local time goes along in the extern parameter.
	 */
	public boolean updateUserInfo(final String addr, final int weight,
			final int height, final int sex, final int age,
			final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					final int systemTime = (int) (System.currentTimeMillis() / 1000 + (int) TimeUnit.MINUTES
							.convert(TimeZone.getDefault().getRawOffset(),
									TimeUnit.MILLISECONDS) * 60);
					byte[] intSystemTimeDatas = ZalvaZoAppUtils.int2Bytes(systemTime);
					// Each value is narrowed to one byte, so only 0 to 255 survive intact: a
					// height of 180 is stored as byte 0xB4, which Java reads as -76, and 300 wraps
					// to 44.
					final byte[] userInfoDatas = new byte[] { (byte) weight,
							(byte) height, (byte) sex, (byte) age };
					writeToDevice(addr, 1, 128, 0,
							userInfoDatas, intSystemTimeDatas);
				}
			});
		}
		return ret;
	}

	/**
	 * Writes the current local time in seconds, computed as in setCalendarEvent but from
	 * System.currentTimeMillis(), as the extern parameter of command 1, sysType 128 with no
	 * payload. It is also queued after each connection and by sendHeartPack.
	 */
	public boolean syncSystemTime(final String addr, final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					final int systemTime = (int) (System.currentTimeMillis() / 1000 + (int) TimeUnit.MINUTES
							.convert(TimeZone.getDefault().getRawOffset(),
									TimeUnit.MILLISECONDS) * 60);
					byte[] systemTimeDatas = ZalvaZoAppUtils.int2Bytes(systemTime);
					writeToDevice(addr, 1, 128, 0, null,
							systemTimeDatas);
				}
			});
		}
		return ret;
	}

	public boolean clearHealthDatas(final String addr,
			final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					writeToDevice(addr, 2, 0, 254, 0, null, null);
				}
			});
		}
		return ret;
	}

	public boolean setLongSitThresholdTime(final String addr, final int time,
			final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					byte[] datas = ZalvaZoAppUtils.int2Bytes(time);
					writeToDevice(addr, 1, 64,
							0, null, datas);
				}
			});
		}

		return ret;
	}

	public boolean findBleDevice(final String addr, final boolean start,
			final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					mSecondZalvaZoBleOperationState = bos;
					writeToDevice(addr, 3, 64, start ? 1 : 0, null);
				}
			});

		}
		return ret;
	}

	public boolean setVibrate(final String addr, final VibrateMode mode,
			final int loopTime) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (isConnect(addr)) {

					} else {
						Log.w(TAG, "no device connected");
					}
					writeLock.unlock();
				}
			});
		}
		return ret;
	}

	public boolean setVibrate(final String addr, final Vibrate vibrate) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (isConnect(addr)) {

					} else {
						Log.w(TAG, "no device connected");
					}
					writeLock.unlock();
				}
			});
		}
		return ret;
	}

	public boolean setAlarm(final String addr, final long triggerAtSec,
			final PendingEvent event) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (isConnect(addr)) {

					} else {
						Log.w(TAG, "no device connected");
					}
					writeLock.unlock();
				}
			});
		}
		return ret;
	}

	/**
	 * The connection check inside the task only logs; writeToDevice checks again and, when
	 * disconnected, frees the lock and writes nothing. alarmTime is local seconds computed as in
	 * setCalendarEvent, and params carries repeatMode.getRepeatMode().
	 */
	public boolean setAlarm(final String addr, final long triggerAt,
			final RepeatMode repeatMode, final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (isConnect(addr)) {

					} else {
						Log.w(TAG, "no device connected");
					}

					mSecondZalvaZoBleOperationState = bos;
					final int alarmTime = (int) (triggerAt / 1000 + (int) TimeUnit.MINUTES
							.convert(TimeZone.getDefault().getRawOffset(),
									TimeUnit.MILLISECONDS) * 60);
					writeToDevice(addr, 1, 130,
							repeatMode.getRepeatMode(), null,
							ZalvaZoAppUtils.int2Bytes(alarmTime));
				}
			});
		}
		return ret;
	}

	public boolean setAlarm(final String addr, final long triggerAt, final long interval,
			final RepeatMode repeatMode, final PendingEvent event) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (isConnect(addr)) {

					} else {
						Log.w(TAG, "no device connected");
					}
					writeLock.unlock();
				}
			});
		}
		return ret;
	}

	/**
	 * Command 1, sysType 48, with mode as params and the advertising parameters, when given, as
	 * payload.
	 */
	public boolean setBleMode(final String addr, final int mode,
			final BleAdvParam advParam, final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					writeToDevice(addr, 1, 48, mode,
							advParam == null ? null : advParam.toBytes(), null);
				}
			});
		}
		return ret;
	}

	public boolean fsFormat(final String addr, final ZalvaZoBleOperationState bos) {
		boolean ret = true;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			ret = false;
		} else {
			mExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						writeLock.lock();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					mSecondZalvaZoBleOperationState = bos;
					writeToDevice(addr, 1, 253, 0,
							null);
				}
			});
		}
		return ret;
	}

	/**
	 * Reads the battery characteristic directly instead of writing a request to the write
	 * characteristic. Returns false without queuing when disconnected or when the device lacks the
	 * characteristic; otherwise the task takes writeLock, sets mStates to READING and requests the
	 * read, whose result arrives through bleDeviceReadStatus.
	 */
	public boolean getBatteryLevel(final String addr, final ZalvaZoBleOperationState bos) {
		boolean retValue = false;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			return retValue;
		}

		final BluetoothGattCharacteristic c = mVigorApi.getGattCharacteristic(
				addr, ZalvaZoGattInfo.BATTERY_SERVICE_UUID,
				ZalvaZoGattInfo.BATTERY_LEVEL_UUID);
		if (c == null) {
			Log.w(TAG, "battery level no support");
			return retValue;
		}
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					writeLock.lock();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				mSecondZalvaZoBleOperationState = bos;
				mStates = STATE_READING;
				readCharacteristic(addr, c);
			}
		});
		return true;
	}

	/**
	 * Same locking as enableNotification: the lock is freed at once when notifications are already
	 * on or cannot be set, otherwise it is held until BLE_READ_NOTIFICATION_ENABLE.
	 * bleDeviceReadStatus passes BLE_BATTERY_LEVEL statuses to the health listener with the level
	 * in progress.
	 */
	public boolean enableBatteryLevelAutoDetection(final String addr) {
		boolean retValue = false;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			return retValue;
		}

		final BluetoothGattCharacteristic c = mVigorApi.getGattCharacteristic(
				addr, ZalvaZoGattInfo.BATTERY_SERVICE_UUID,
				ZalvaZoGattInfo.BATTERY_LEVEL_UUID);
		if (c == null) {
			Log.w(TAG, "battery level no support");
			return retValue;
		}

		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					writeLock.lock();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				boolean enabled = mVigorApi.isNotificationEnabled(addr, c);

				if (enabled || !setCharacteristicNotification(addr, c, true))
					writeLock.unlock();
			}
		});
		return true;
	}

	/**
	 * Mirror of the method above: the lock is freed at once when notifications are already off or
	 * turning them off fails; otherwise it stays held after the request.
	 */
	public boolean disEnableBatteryLevelAutoDetection(final String addr) {
		boolean retValue = false;
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			return retValue;
		}

		final BluetoothGattCharacteristic c = mVigorApi.getGattCharacteristic(
				addr, ZalvaZoGattInfo.BATTERY_SERVICE_UUID,
				ZalvaZoGattInfo.BATTERY_LEVEL_UUID);
		if (c == null) {
			Log.w(TAG, "battery level no support");
			return retValue;
		}

		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					writeLock.lock();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				boolean enabled = mVigorApi.isNotificationEnabled(addr, c);

				if (!enabled || !setCharacteristicNotification(addr, c, false))
					writeLock.unlock();
			}
		});
		return true;
	}

	/**
	 * Synchronous check with no lock and no connection test; it also returns false when the
	 * characteristic is absent.
	 */
	public boolean isEnableBatteryLevelAutoDetection(String addr) {
		boolean retValue = false;
		BluetoothGattCharacteristic c = mVigorApi.getGattCharacteristic(addr,
				ZalvaZoGattInfo.BATTERY_SERVICE_UUID,
				ZalvaZoGattInfo.BATTERY_LEVEL_UUID);
		if (c == null) {
			Log.w(TAG, "battery level no support");
			return retValue;
		}

		retValue = mVigorApi.isNotificationEnabled(addr, c);
		return retValue;
	}

	public boolean enableCallRemind(final String addr, final boolean enable,
			final ZalvaZoBleOperationState bos) {
		boolean retValue = false;
		retValue = true;
		// Queued on mExecutor behind writeLock like the other commands. The return value is
		// whether the task was queued.
		retValue = queueRemind(addr, 33, enable, bos);

		return retValue;
	}

	public boolean enableSMSRemind(final String addr, final boolean enable,
			final ZalvaZoBleOperationState bos) {
		boolean retValue = false;
		retValue = true;
		retValue = queueRemind(addr, 32, enable, bos);
		return retValue;
	}

	public boolean enableEmailRemind(final String addr, final boolean enable,
			final ZalvaZoBleOperationState bos) {
		boolean retValue = false;
		retValue = true;
		retValue = queueRemind(addr, 37, enable, bos);
		return retValue;
	}

	public boolean enableMessageRemind(final String addr,
			final boolean enable, final ZalvaZoBleOperationState bos) {
		boolean retValue = false;
		retValue = true;
		retValue = queueRemind(addr, 38, enable, bos);
		return retValue;
	}

	/**
	 * Shared by the four remind switches, which differ only in sysType (33 call, 32 SMS, 37 email,
	 * 38 message). The queued task takes writeLock and writes command 1 with params 1 to enable or
	 * 0 to disable and no payload.
	 */
	private boolean queueRemind(final String addr, final int sysType,
			final boolean enable, final ZalvaZoBleOperationState bos) {
		if (!isConnect(addr)) {
			Log.w(TAG, "no device connected");
			return false;
		}
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					writeLock.lock();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				mSecondZalvaZoBleOperationState = bos;
				writeToDevice(addr, 1, sysType, (enable ? 1 : 0), null);
			}
		});
		return true;
	}
}
