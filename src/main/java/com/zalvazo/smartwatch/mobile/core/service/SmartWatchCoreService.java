/*
 * Runs as a sticky foreground Android service that keeps one BLE watch connected and links it to
 * the phone, the app's database and a bound client. Clients send request codes through the
 * Messenger returned by onBind to IncomingHandler on the main thread. Connection requests and
 * post-connect work are passed on to WorkHandler, which runs on a private looper thread. Watch
 * callbacks (connection state, RSSI, raw data, health records, control commands, audio) feed
 * SQLite storage, loss alarms, telephony, media and volume actions, and replies to the last client
 * that supplied a replyTo. Broadcast receivers forward phone calls, SMS, app messages, media info,
 * alarms and push messages to the watch. appExit tears everything down and ends the process.
 */
package com.zalvazo.smartwatch.mobile.core.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import cn.zalvazo.map.api.location.LbsManager;
import cn.zalvazo.map.api.location.LocationType;
import cn.zalvazo.map.api.location.MapLocation;
import cn.zalvazo.map.api.location.MapLocationListener;
import cn.zalvazo.map.api.location.MapProvider;
import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleAudioDatasInterface;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState;
import cn.zalvazo.vigor.api.callback.ZalvaZoHealthDatasInterface;
import cn.zalvazo.vigor.api.core.ZalvaZoVigorApi;
import cn.sharesdk.framework.ShareSDK;

import android.telecom.TelecomManager;
import com.baidu.android.pushservice.PushManager;
import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.MainActivity;
import com.zalvazo.smartwatch.mobile.Manifest;
import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.audio.record.HandleAudioPlayerRecorder;
import com.zalvazo.smartwatch.mobile.audio.record.InterfaceAudioEvents;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.SuUtil;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.Device;
import com.zalvazo.smartwatch.mobile.data.mode.PushDataCentreInfo;
import com.zalvazo.smartwatch.mobile.data.mode.PushGroupMessage;
import com.zalvazo.smartwatch.mobile.data.mode.PushInviteInfo;
import com.zalvazo.smartwatch.mobile.data.mode.PushMessage;
import com.zalvazo.smartwatch.mobile.data.mode.PushSosInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.upgrade.DeviceUpgrade;
import com.zalvazo.smartwristband.TaskManager.TaskManager;
import com.zalvazo.smartwristband.alg.SmartWristAlg;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.voice.AudioMessageHandler;
import com.zalvazo.voice.VoiceRecognizeListener;
import com.zalvazo.voice.VoiceRecognizer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SmartWatchCoreService extends Service implements
		ZalvaZoBleOperationState, ZalvaZoHealthDatasInterface {

	private static final String TAG = "Test";
	private static final boolean DEBUG = true;
	
	/**
	 * Codes 1 to 8 are accepted from clients by IncomingHandler, which handles or forwards 1, 2,
	 * 3, 4, 5, 6 and 8. WorkHandler handles 1, 2, 7 and 10. Codes 9, 100 and 101 only travel back
	 * to the registered client messenger.
	 */
	public static final int MSG_WL_CORE_SERVICE_REGISTER_CLIENT = 1;
	public static final int MSG_WL_CORE_SERVICE_GET_CONNECT_STATE = 2;
	public static final int MSG_WL_CORE_SERVICE_EXIT = 3;
	public static final int MSG_WL_CORE_DISCONNECT_DEVICE = 4;
	
	public static final int MSG_WL_CORE_UPDATE_LOSS_DISTANCE = 5;
	public static final int MSG_WL_CORE_MONITOR_ENABLE = 6;
	
	public static final int MSG_WL_INSERT_SPORT_DB = 7;
	
	public static final int MSG_WL_READ_HEALTH_DATAS = 8;
	public static final int MSG_WL_DATAS_RECEVIE = 9;
	public static final int MSG_WL_DEVICE_CONNECTED = 10;
	
	public static final int MSG_SEND_DEVICE_CONNECT_STATUS = 100;
	public static final int MSG_SEND_AUDIO_RESULT = 101;
	
	/**
	 * The first five actions are the ones NotificationRecevier listens for. The sport-process,
	 * battery and brightness actions are broadcast outward by this service.
	 */
	public static final String NOTIFICATION_CALL_ACTION = "com.zalvazo.smartwatch.mobile.call.notification";
	public static final String NOTIFICATION_MSG_ACTION = "com.zalvazo.smartwatch.mobile.msg.notification";
	public static final String NOTIFICATION_SMS_ACTION = "com.zalvazo.smartwatch.mobile.sms.notification";
	public static final String NOTIFICATION_MEDIA_ACTION = "com.zalvazo.smartwatch.mobile.media.notification";
	public static final String NOTIFICATION_ALARM_ACTION = "com.zalvazo.smartwatch.mobile.alarm.notification";
	public static final String NOTIFICATION_SPORT_DATA_PROCESS = "com.zalvazo.smartwatch.mobile.sport.process";
	public static final String NOTIFICATION_BATTERY_LEVEL_ACTION = "com.zalvazo.smartwatch.mobile.device.battery.level.action";
	public static final String NOTIFICATION_BRIGHTNESS_ACTION = "com.zalvazo.smartwatch.mobile.device.rssi.value.action";
	
	/**
	 * Handled by MessageReceiver, which reads a serialized PushMessage from the KEY_MESSAGE extra.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.zalvazo.smartwatch.mobile.core.service.PUSH_MESSAGE_RECEIVED_ACTION";
	
	public static final String KEY_MESSAGE = "message";
	
	private NotificationRecevier mNotificationRecevier = null;
	private MessageReceiver mMessageReceiver;
	
	/**
	 * The field initializer runs on the thread that constructs the service, so IncomingHandler is
	 * bound to the main looper and every client request is first handled there.
	 */
	private final Messenger mMessager = new Messenger(new IncomingHandler());
	
	private WorkHandler mWorkHandler;
	private WorkThread mWorkThread = null;
	private ZalvaZoVigorApi mZalvaZoVigorApi = null;
	private ZalvaZoSWatchBleEntity mZalvaZoSWatchBleEntity = null;
	private String mBleDeviceAddress = null;
	/**
	 * Set when a client asks for a disconnect, so the next BLE_DISCONNECT callback skips the user
	 * notification. That callback then clears the flag.
	 */
	private boolean mImproperDisconnect = false;
	/**
	 * Latch that makes checkDistanceByArea raise the loss alarm once per drop below the threshold,
	 * rather than on every RSSI reading.
	 */
	private boolean mHasLost = false;
	/**
	 * Count of sport records inserted through MSG_WL_INSERT_SPORT_DB. Together with
	 * mTotalHealthDatas, which the health callbacks set, it drives the progress percentage.
	 */
	private int mHealthDatasIndex;
	private int mTotalHealthDatas;
	private Random updateRandom = new Random();
	/**
	 * Running threshold that the sync progress must pass before another progress broadcast is
	 * sent. It grows by a random 0 to 2 after each broadcast.
	 */
	private int updateRate = 0;
	private int rate;
	/**
	 * Holds only the replyTo of the most recent register or get-state request, so every reply and
	 * data forward goes to that one client.
	 */
	private Messenger mClientMessenger;
	
	/**
	 * True only while this service has switched the ringer from normal to silent. The call
	 * receiver uses it to know it may restore normal mode.
	 */
	private boolean mSilenceRinger = false;
	
	/**
	 * Fixed 1024-byte accumulation buffer filled by onDatasReceived and parsed as tag-length-value
	 * records after a firmware version read.
	 */
	private byte[] mDatasBuffer = new byte[1024];
	private int mBufferLength = 0;
	
	/**
	 * Recognized speech text for the current audio session. It is cleared when a new audio stream
	 * starts and grows with each partial result.
	 */
	private StringBuilder mAudioString = new StringBuilder();
	
	@Override
	public void onCreate() {
		super.onCreate();
		if(DEBUG) Log.i(TAG, "SmartWatchCoreService onCreate");
				
		// The work thread creates mWorkHandler asynchronously inside run, so the handler can still
		// be null right after start returns.
		mWorkThread = new WorkThread();
		mWorkThread.start();
		
		// The SDK must be initialized before peekInstance returns the API object that every later
		// BLE call uses.
		ZalvaZoVigorApi.initSDK(this.getApplicationContext());
		mZalvaZoVigorApi = ZalvaZoVigorApi.peekInstance();
		mZalvaZoSWatchBleEntity = ZalvaZoSWatchBleEntity.getInstance();
		// This service is registered for state and health callbacks before the BLE entity is
		// installed as the API's proxy, so no early callback is missed.
		mZalvaZoSWatchBleEntity.setZalvaZoBleOperationState(this);
		mZalvaZoSWatchBleEntity.setZalvaZoHealthDatasInterface(this);
		mZalvaZoVigorApi.setZalvaZoBleProxy(mZalvaZoSWatchBleEntity);
		
		// Going foreground keeps the service from being killed while it runs in the background.
		// The notification is removed again by stopServiceForeground in appExit.
		setServiceForeground();
		registerNotificationRecevier();
		registerPushMessageReceiver();
		
		handlerAudioDatas();
		
		SmartWristAlg.getInstance(this.getApplicationContext());
		
		initAlarmTasks();
		
		trackLocation();
		
		// Sets the RSSI monitor timing on the BLE entity. Monitored readings arrive in
		// bleDeviceRemoteRssiValueRead.
		mZalvaZoSWatchBleEntity.setOnRemoteDeviceRssiMonitorTime(800);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(DEBUG) Log.i(TAG, "SmartWatchCoreService onStartCommand");
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and repeats the whole setup.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		if(DEBUG) Log.i(TAG, "SmartWatchCoreService onBind");
		// Clients talk to the service only through this Messenger. Replies need msg.replyTo, which
		// register and get-state requests capture.
		return mMessager.getBinder();
	}
	
	@Override
	public void onDestroy() {
		if(DEBUG) Log.i(TAG, "SmartWatchCoreService onDestroy");
		// appExit ends with System.exit, so super.onDestroy below is reached only if the exit call
		// returns.
		appExit();
		super.onDestroy();
	}
	
	private void appExit(){
		
		// Quitting the looper ends WorkThread's loop. The null check covers the case where the
		// thread has not yet created its handler.
		if(mWorkHandler != null)
			mWorkHandler.getLooper().quit();
		
		// Closes the GATT connection before the SDK is stopped below.
		if(mZalvaZoVigorApi.getZalvaZoBluetoothLeService() != null)
			mZalvaZoVigorApi.getZalvaZoBluetoothLeService().BluetoothGattClose();
		
		MobclickAgent.onKillProcess(this.getApplicationContext());
		
		stopServiceForeground();
		ZalvaZoVigorApi.stopSDK();
		ShareSDK.stopSDK(this.getApplicationContext());
		unRegisterNotificationRecevier();
		unregisterPushMessageReceiver();
		
		stopAlarmTasks();
		
		cancelTrackLocation();
		
		stopSelf();
		PushManager.stopWork(this.getApplicationContext());
		
		 // Terminates the whole process, so nothing after this call should rely on running.
		 System.exit(0);
	}
	
	/**
	 * Runs on the main thread. Quick state changes are done inline, while connect and status
	 * requests go to the work thread.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
				case MSG_WL_CORE_SERVICE_REGISTER_CLIENT:
					mClientMessenger = msg.replyTo;
					// A copy is sent because the framework recycles msg after handleMessage
					// returns. Forwarding the original object would hand the work thread a reused
					// message.
					mWorkHandler.sendMessage(Message.obtain(msg));
					break;
					
				case MSG_WL_CORE_SERVICE_GET_CONNECT_STATE:
					mClientMessenger = msg.replyTo;
					mWorkHandler.sendMessage(Message.obtain(msg));
					break;
					
				case MSG_WL_CORE_SERVICE_EXIT:
					appExit();
					break;
					
				case MSG_WL_CORE_DISCONNECT_DEVICE:
					// Marks the coming disconnect as requested, so bleDeviceConnectStatus does not
					// post the disconnect notification.
					mImproperDisconnect = true;
					mZalvaZoVigorApi.disconnectBleDevice((String)msg.obj);
					break;
					
				case MSG_WL_CORE_UPDATE_LOSS_DISTANCE:
					// Stored only for the RSSI log line; the loss threshold comes from config
					// through getRssiByArea.
					mLossDistance = msg.arg1;
					break;
					
				case MSG_WL_CORE_MONITOR_ENABLE:
					// arg1 of 1 enables monitoring; any other value disables it. Enabling first
					// clears the monitored set, so only the address in msg.obj stays monitored.
					boolean enable = msg.arg1 == 1;
					if(enable){
						mZalvaZoSWatchBleEntity.clearMonitorDevices();
					}
					mZalvaZoSWatchBleEntity.monitorRemoteDeviceRssiValue((String)msg.obj, enable);
					break;
					
				case MSG_WL_READ_HEALTH_DATAS:
					// Resets the progress counters before a new read so the percentage starts from
					// zero. msg.obj must hold a ZalvaZoBleOperationState callback, which only a
					// client in this process can send.
					resetHealthDataRecFlags();
					mZalvaZoSWatchBleEntity.readAllHealthDatas(mBleDeviceAddress, (ZalvaZoBleOperationState)msg.obj);
					break;
					
				default:
					break;
			}
		}
	}

	/*与业务层通信的Handler*/
	private class WorkHandler extends Handler {

		/**
		 * Runs on WorkThread's looper. It handles forwarded connect and status requests,
		 * per-record sport inserts and the delayed post-connect firmware read.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
				case MSG_WL_CORE_SERVICE_REGISTER_CLIENT:
					// The address stored here becomes the target of every later watch call made
					// from this service.
					mBleDeviceAddress = (String) msg.obj;
					mZalvaZoVigorApi.connectBleDevice(mBleDeviceAddress);
					break;
					
				case MSG_WL_CORE_SERVICE_GET_CONNECT_STATE:
					mBleDeviceAddress = (String) msg.obj;
					getBleDeviceConnectStatus();
					break;
					
				case MSG_WL_INSERT_SPORT_DB:
					// StepToUserInfo must run first, because getDistance and getCalorie on the
					// next call return values derived from that step count. msg.obj must be a Long
					// timestamp, or the cast throws.
					SmartWristAlg.getInstance(getApplicationContext()).StepToUserInfo(msg.arg1, 1.70f, 60.0f);
					SqliteHelper.getInstance(getApplicationContext()).insertSportValue("", 
							(Long)msg.obj, 
							msg.arg1, 
							SmartWristAlg.getInstance(getApplicationContext()).getDistance(),
							SmartWristAlg.getInstance(getApplicationContext()).getCalorie(),
							msg.arg2,
							0,
							0);
					
					mHealthDatasIndex++;
					// Integer percent with a factor of 9 per record. With a total of 90, record 5
					// gives 5 * 9 * 100 / 90 = 50.
					int progress = mHealthDatasIndex * 9 * 100 / mTotalHealthDatas;
					// Broadcasts on the first record, whenever progress passes the running
					// threshold, or when index * 9 equals the total. For example, a threshold of 2
					// and progress of 10 sends a broadcast and then raises the threshold by 0 to
					// 2.
					if(updateRate == 0 || progress > updateRate || mHealthDatasIndex * 9 == mTotalHealthDatas){
						rate = updateRandom.nextInt(3);
						updateRate += rate;
						Intent data = new Intent(NOTIFICATION_SPORT_DATA_PROCESS);
						data.putExtra("process", progress);
						sendBroadcast(data);
					}
					break;
					
				case MSG_WL_DEVICE_CONNECTED:
					getFirmwareVersion();
					break;
					
				default:
					break;
			}
		}
	}
	
	/**
	 * Zeroes the buffer and its fill length so the next parse sees only data that arrives after
	 * this call.
	 */
	private void initDatasBuffer(){
		for(int i = 0; i < mDatasBuffer.length; i++){
			mDatasBuffer[i] = 0;
		}
		mBufferLength = 0;
	}
	
	/**
	 * Walks mDatasBuffer as records of one tag byte, one length byte and that many value bytes.
	 * For example, bytes FE 03 61 62 63 give tag 0xFE and value "abc", then offset and the
	 * remaining size move on by 5. The loop stops when totalSize runs out or a record would pass
	 * the buffer end.
	 */
	private void parseFirmwareVersion(String address, int totalSize){
		int offset = 0;
		while(totalSize > 0){
			if(offset + 2 > mDatasBuffer.length){
				break;
			}
			// Java bytes are signed, so a length byte of 0x80 or above reads as negative and stops
			// the parse.
			int length = mDatasBuffer[offset + 1];
			if(length < 0 || offset + 2 + length > mDatasBuffer.length){
				break;
			}
			byte[] src = new byte[length];
			System.arraycopy(mDatasBuffer, offset + 2, src, 0, length);
			Log.i(TAG, String.format("0x%2x", mDatasBuffer[offset]) + "  " + new String(src));
			// Masking with 0xFF turns the signed tag byte into 0 to 255 so it can match the 0xFE
			// and 0xFA cases.
			parseFirmwareVersion(address, (int)(mDatasBuffer[offset]&0xFF), new String(src));
			offset += 2 + length;
			totalSize -= 2 + length;
		}
	}
	
	/**
	 * Tag 0xFE sends the value to the firmware check and tag 0xFA to the bootloader check. Other
	 * tags are ignored.
	 */
	private void parseFirmwareVersion(String address, int version, String value){
		switch(version){
			case 0xFE:
				DeviceUpgrade.getInstance(getApplicationContext()).firmwareCheck(address, value);
				break;
				
			case 0xFA:
				DeviceUpgrade.getInstance(getApplicationContext()).bootloaderCheck(address, value);
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Clears the buffer, then asks the watch for its version. On success, the data gathered by
	 * onDatasReceived since the clear is parsed with the reported size. Error and in-progress
	 * statuses are ignored.
	 */
	private void getFirmwareVersion(){
		initDatasBuffer();
		mZalvaZoSWatchBleEntity.readFirmwareVersion(mBleDeviceAddress, new ZalvaZoBleOperationState() {
			@Override
			public boolean bleDeviceReadStatus(String address, BleDeviceReadStatus status,
					int readProgress) {
				// On success, readProgress is used as the byte count of the received payload.
				if(status == BleDeviceReadStatus.BLE_READ_SUCC){
					parseFirmwareVersion(address, readProgress);
				} else if(status == BleDeviceReadStatus.BLE_READ_INTERNAL_ERR || 
						status == BleDeviceReadStatus.BLE_READ_TIMEOUT){
					
				} else if(status == BleDeviceReadStatus.BLE_READING){
					
				}
				return false;
			}
			
			@Override
			public boolean bleDeviceWriteStatus(String address, BleDeviceWriteStatus status,
					int writeProgress) {
				return false;
			}
			
			@Override
			public boolean bleDeviceRemoteRssiValueRead(String address, int rssiValue) {
				return false;
			}
			
			@Override
			public boolean bleDeviceConnectStatus(String address, BleDeviceConnectStatus status) {
				return false;
			}
		});		
	}
		
	/**
	 * Maps the SDK's integer state to the enum: 1 is connecting, 2 is connected, and 0, 3 or any
	 * other value stays disconnected.
	 */
	private void getBleDeviceConnectStatus(){
		int status = mZalvaZoVigorApi.getConnectionStatusByAddress(mBleDeviceAddress);
		BleDeviceConnectStatus  bleDeviceStatus = BleDeviceConnectStatus.BLE_DISCONNECT;
		switch(status){
			case 0:
				if(DEBUG) Log.i(TAG, "---> STATE_DISCONNECTED");
				bleDeviceStatus = BleDeviceConnectStatus.BLE_DISCONNECT;
				break;
				
			case 1:
				bleDeviceStatus = BleDeviceConnectStatus.BLE_CONNECT_CONNECTING;
				break;
				
			case 2:
				bleDeviceStatus = BleDeviceConnectStatus.BLE_CONNECT_SUC;
				break;
				
			case 3:
				bleDeviceStatus = BleDeviceConnectStatus.BLE_DISCONNECT;
				break;
		}
		
		if(mClientMessenger != null){
			try {
				MessageReplyObject replyObject = new MessageReplyObject();
				replyObject.connectStatus = bleDeviceStatus;
				replyObject.deviceAddress = mBleDeviceAddress;
				Message message = Message.obtain(null, MSG_SEND_DEVICE_CONNECT_STATUS);
				message.obj = replyObject;
				// arg1 is 2 for this polled status and 1 for the callback-driven status, so the
				// client can tell the two sources apart.
				message.arg1 = 2;
				mClientMessenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called by the BLE entity on every state change. It forwards the state to the client, handles
	 * disconnect cleanup and starts post-connect work. It always returns false.
	 */
	@Override
	public boolean bleDeviceConnectStatus(String address,	BleDeviceConnectStatus status) {
		
		if(mClientMessenger != null){
			try {
				MessageReplyObject replyObject = new MessageReplyObject();
				replyObject.connectStatus = status;
				replyObject.deviceAddress = mBleDeviceAddress;
				Message message = Message.obtain(null, MSG_SEND_DEVICE_CONNECT_STATUS);
				message.obj = replyObject;
				message.arg1 = 1;
				mClientMessenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		if(status == BleDeviceConnectStatus.BLE_DISCONNECT){
			Device device = SqliteHelper.getInstance(this).getDeviceByAddress(address);
			if(device != null){
				// The disconnect notice is shown only for disconnects a client did not request,
				// and only for devices stored in the database.
				if(mImproperDisconnect == false){
					messageNotification(device.getName() + getResources().getString(R.string.device_setting_disconnect_tip), 
							device.getName() + getResources().getString(R.string.device_setting_disconnect_tip));
				}
				mImproperDisconnect = false;
				// The GATT for this address is closed after each disconnect of a known device, so
				// a later connect starts a new one.
				mZalvaZoVigorApi.getZalvaZoBluetoothLeService().BluetoothGattClose(address);
			}
		}
		
		if(status == BleDeviceConnectStatus.BLE_CONNECT_SUC){
			
			// RSSI monitoring for loss detection starts only if the "loss_switch" setting is on.
			mZalvaZoSWatchBleEntity.monitorRemoteDeviceRssiValue(address, 
					AppConfig.getInstance(getApplicationContext()).getConfigBoolean("loss_switch"));
			
			// The firmware read is delayed by 100 ms and runs on the work thread instead of inside
			// this callback.
			mWorkHandler.sendEmptyMessageDelayed(MSG_WL_DEVICE_CONNECTED, 100);
		}
		return false;
	}
	
	@Override
	public boolean bleDeviceReadStatus(String address, BleDeviceReadStatus status,
			int readProgress) {
		
		return false;
	}

	@Override
	public boolean bleDeviceWriteStatus(String address, BleDeviceWriteStatus status,
			int writeProgress) {
		
		return false;
	}
	
	/**
	 * Written by MSG_WL_CORE_UPDATE_LOSS_DISTANCE and read by the log line below.
	 */
	private int mLossDistance;
	@Override
	public boolean bleDeviceRemoteRssiValueRead(String address, int rssiValue) {
		
		// Smooths the raw reading over the last three samples before the threshold check. The
		// filter is keyed by the connected device's address, while the check uses the callback's
		// address.
		double averageRssi = getAverageRssi(mBleDeviceAddress, rssiValue);
		if(DEBUG) Log.i(TAG, "bleDeviceRemoteRssiValueRead : " + averageRssi +"  " + mLossDistance +"  " + mHasLost);
		
		checkDistanceByArea(address, (int)averageRssi);
		return false;
	}
	
	/**
	 * Clears the progress state used by the MSG_WL_INSERT_SPORT_DB branch.
	 */
	private void resetHealthDataRecFlags(){
		mHealthDatasIndex = 0;
		updateRate = 0;
		rate = 0;
	}
	
	/**
	 * Each raw chunk is sent to the client with code 9 and also appended to mDatasBuffer for later
	 * firmware parsing. Bytes past the 1024-byte capacity are dropped. For example, 1000 buffered
	 * plus 50 new keeps only 24.
	 */
	@Override
	public void onDatasReceived(byte[] datas) {
		if(mClientMessenger != null){
			try {
				Message message = Message.obtain(null, MSG_WL_DATAS_RECEVIE);
				message.obj = datas;				
				mClientMessenger.send(message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		/*combine datas*/
		if(datas != null && mBufferLength < mDatasBuffer.length){
			int count = Math.min(datas.length, mDatasBuffer.length - mBufferLength);
			for(int i = 0; i < count; i++){
				mDatasBuffer[mBufferLength + i] = datas[i];
			}
			mBufferLength += count;
		}
	}

	/**
	 * Each record is stored at once, and the reported total is kept for the progress calculation.
	 */
	@Override
	public void onHeartRateDataReceived(int totalSize, int rateValue,
			long timeStamp) {
		
		SqliteHelper.getInstance(this).insertHeartRateValueSql("", timeStamp, rateValue);
		mTotalHealthDatas = totalSize;
	}

	@Override
	public void onSleepDataReceived(int totalSize, int durationTime, int sleepLevel, long timeStamp) {

		SqliteHelper.getInstance(this).insertSleepValue("", timeStamp, durationTime, 0.0f, sleepLevel);
		mTotalHealthDatas = totalSize;
	}

	/**
	 * Unlike the work-handler insert, this path stores the record's own duration and state, and it
	 * uses different constants for StepToUserInfo.
	 */
	@Override
	public void onSportDataReceived(int totalSize, int stepValue, int sportState, long timeStamp, int durationTime) {
		mTotalHealthDatas = totalSize;
		SmartWristAlg.getInstance(getApplicationContext()).StepToUserInfo(stepValue, 1.75f, 70.0f);
		SqliteHelper.getInstance(this).insertSportValue("", timeStamp, stepValue,
																					SmartWristAlg.getInstance(getApplicationContext()).getDistance(),
																					SmartWristAlg.getInstance(getApplicationContext()).getCalorie(),
																					sportState,
																					durationTime,
																					0);
	}

	/**
	 * Re-broadcasts the level under the "battery_level" extra for any listener in the app.
	 */
	@Override
	public void onBatteryLevelReceived(int batteryLevel) {
		if(DEBUG)Log.i(TAG, "onBatteryLevelReceived : " + batteryLevel);
		Intent mIntent = new Intent(NOTIFICATION_BATTERY_LEVEL_ACTION);
		mIntent.putExtra("battery_level", batteryLevel);
		sendBroadcast(mIntent);
	}

	/**
	 * Dispatches watch control commands. Command 0x03 selects an action by sysControlType and
	 * sysControlValue, command 0x40 turns sysControlType into a media key, and any other command
	 * is ignored.
	 */
	@Override
	public void onSysControlReceived(int commandType, int sysControlType,
			int sysControlValue, byte[] externParams) {

		switch(commandType) {
			case 0x03:
				if(sysControlType == 0x10){
					if(externParams != null){
						// Only the first extra byte matters: 2 ends the current call, 3 switches
						// the ringer to silent, and other values do nothing.
						switch(externParams[0]){
							case 2:
								endCall();
								break;
								
							case 3:
								setAudioRingerAble(false);
								break;
						}
					}
				} else if(sysControlType == 0x41){
					Log.i(TAG, "--> emergency <--");
					// Records audio in the background; when recording finishes, the file is
					// uploaded as an SOS report.
					captureAudio();
				} else if(sysControlType == 0x40){
					if(sysControlValue == 0x01){
						// Value 1 raises the insistent alarm and value 0 cancels it. Both use the
						// same fixed notification ID so the cancel matches the alarm. The device
						// is looked up by the connected address.
						alarmWirelessLost(R.layout.device_manager_setting_layout, 
								getResources().getString(R.string.find_device_tip), 
								null, 
								SqliteHelper.getInstance(this).getDeviceByAddress(mBleDeviceAddress));
					} else if(sysControlValue == 0x00){
						cancleAlarmWirelessLost(R.layout.device_manager_setting_layout);
					}
				} else if(sysControlType == 0x60){
					// 0x5A and 0x60 broadcast action 2 with extra 2 or 1, 0x66 calls
					// SuUtil.standby, and 0x80 and 0x81 raise or lower the music volume with the
					// system volume UI.
					switch(sysControlValue){
						case 0x5A:
							Intent reductionIntent = new Intent(NOTIFICATION_BRIGHTNESS_ACTION);
							reductionIntent.putExtra("action", 2);
							reductionIntent.putExtra("rssi", 2);
							sendBroadcast(reductionIntent);
							break;
							
						case 0x60:
							Intent increaseIntent = new Intent(NOTIFICATION_BRIGHTNESS_ACTION);
							increaseIntent.putExtra("action", 2);
							increaseIntent.putExtra("rssi", 1);
							sendBroadcast(increaseIntent);
							break;
							
						case 0x66:
							SuUtil.standby(this.getPackageName());
							break;
							
						case 0x80:
							AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
							break;
							
						case 0x81:
							AudioManager am_down = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							am_down.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
							break;
					}
				}
				break;
				
			case 0x40:
				sendMediaKeyEvent(sysControlType);
				break;
				
			default:
				break;
		}
		
	}
	
	/**
	 * Wires two pipelines. Recognizer results go to the client and calendar events go to the
	 * watch, while audio packets from the watch go to an AudioMessageHandler.
	 */
	private void handlerAudioDatas(){
		VoiceRecognizer voiceRecognizer = VoiceRecognizer.instance(this.getApplicationContext());
		voiceRecognizer.setListener(new VoiceRecognizeListener() {
			
			@Override
			public void onVolumeChanged(int v) {
				
			}
			
			@Override
			public void onResult(String text) {
				Log.i(TAG, " VoiceRecognizer onResult ---> " + text);
				// Results accumulate, so each reply carries the full text recognized so far in
				// this audio session, not just the new part.
				mAudioString.append(text);
				if(mClientMessenger != null){
					try {
						Message message = Message.obtain(null, MSG_SEND_AUDIO_RESULT);
						message.obj = mAudioString.toString();
						mClientMessenger.send(message);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onRrecognizeStart() {
				
			}
			
			@Override
			public void onRecognizeStop() {
				
			}
			
			// Errors use the same reply code as results, so the client receives the error
			// description in place of text.
			@Override
			public void onError(int errorCode, String errorDes) {
				if(mClientMessenger != null){
					try {
						Message message = Message.obtain(null, MSG_SEND_AUDIO_RESULT);
						message.obj = errorDes;
						mClientMessenger.send(message);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onEvent(HashMap<String, String> args) {
				// Recognizer events are treated as possible calendar commands.
				handlerCanlendar(args);
			}
		});
		
		// A single handler instance serves all audio packets for the life of the service.
		final AudioMessageHandler audioMessageHandler = new AudioMessageHandler(getApplicationContext());
		mZalvaZoSWatchBleEntity.setOnZalvaZoBleAudioDatasInterface(new ZalvaZoBleAudioDatasInterface() {
			
			@Override
			public void onAudioDatasStart() {
				// A new audio stream clears the text gathered for the previous one.
				mAudioString.delete(0, mAudioString.length());
			}
			
			@Override
			public void onAudioDatasFinish() {
				
			}

			@Override
			public void onAudioDatasErr() {
				
			}
			
			@Override
			public void onAudioDatas(byte[] datas) {
				audioMessageHandler.handleAudioPacket(datas);
			}
		});
	}
	
	/**
	 * Acts only on events that contain a "service" key. Date and time are joined with a space into
	 * one timestamp, and the event is sent to the connected watch with the action code.
	 */
	private void handlerCanlendar(HashMap<String, String> args){
		if(args.containsKey("service")){
			String events = args.get("content");
			String date = args.get("date") + " " + args.get("time");
			long dateStamp = TimeUtils.getTimeStamp(date);
			// A missing "cmd" value gives null, and equals on null in parseEventAction throws.
			int action = parseEventAction(args.get("cmd"));
			Log.i(TAG, "Event: " + args.get("cmd") + "  " + args.get("content") + 
					" At " + args.get("date") + " " + args.get("time") );
			
			mZalvaZoSWatchBleEntity.setCalendarEvent(mBleDeviceAddress, action, dateStamp, events, null);
		}
	}
	
	/**
	 * "CREATE" maps to 1; "VIEW" and any other value give 0.
	 */
	private int parseEventAction(String action){
		int result = 0;
		if(action.equals("CREATE")){
			result = 1;
		} else if(action.equals("VIEW")){
			
		}
		return result;
	}
	
	/**
	 * Watch codes 0x02 and 0x03 both map to play/pause, 0x04 to next track and 0x05 to previous
	 * track.
	 */
	private void sendMediaKeyEvent(int key){
		int media_key = 0;
		switch(key){
		case 0x02:
		case 0x03:
			media_key = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
			break;
			
		case 0x04:
			media_key = KeyEvent.KEYCODE_MEDIA_NEXT;
			break;
			
		case 0x05:
			media_key = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
			break;
		}
		
		// 0 is KEYCODE_UNKNOWN, so it marks an unmapped code and nothing is sent.
		if(media_key != 0){
			AppUtils.simulatMediaKeyEvent(this.getApplicationContext(), media_key);
		}
	}
	
	/**
	 * Log-distance model: 10 raised to (|rssi| - 70) / (10 * 3.6). For example, -70 dBm gives 1
	 * and -106 dBm gives 10.
	 */
	private double getDistanceByRssi(int rssi){
		int cur_rssi = 70;	//dBm
		double N = 3.6f;
    	return Math.pow(10, (Math.abs(rssi) - cur_rssi) / (10 * N));
	}
	
	/**
	 * Holds the three-slot sliding window for one device.
	 */
	class RssiFilterArray{
		public double[] filter;
	}
	
	/**
	 * One filter window per device address, created on first use.
	 */
	private Map<String, RssiFilterArray> mFilters = new HashMap<String, RssiFilterArray>();
	
	/* Returns the moving average of the last three raw RSSI readings of the device */
	private double getAverageRssi(String macAdress, int rssi){
		int m = 73;	//dBm
		double N = 2.7f;
    	double distance = Math.pow(10, (Math.abs(rssi) - m) / (10 * N));
    	distance = rssi;
    	double sum = 0;
    	double[] array = null;
    	
    	// New windows start as zeros. The first two averages are therefore pulled toward 0: three
    	// readings of -60 average -20, then -40, then -60.
    	if(mFilters.containsKey(macAdress) == false){
    		RssiFilterArray arrays = new RssiFilterArray();
    		arrays.filter = new double[3];
    		mFilters.put(macAdress, arrays);
    	}
    	array = mFilters.get(macAdress).filter;
    	
    	// Shifts the window left, dropping the oldest sample and summing the two that remain,
    	// before the newest reading goes into the last slot.
    	for(int i = 0; i < array.length - 1; i++){
    		array[i] = array[i + 1];
    		sum += array[i];
    	}
    	array[array.length - 1] = distance;
    	sum += distance;
    	
		return sum/array.length;
	}
	
	private double[] mfilterDistances = new double[2];
	
	/**
	 * Ratio-based estimate. A reading of 0 gives -1, a ratio below 1 gives ratio to the tenth
	 * power, and otherwise the power fit applies. An equal reading and reference gives ratio 1, so
	 * 0.42093 + 0.54992 = 0.97085.
	 */
	private double calculateDistance(double referencePower, double rssi){
		double distance = -1;
		if(rssi == 0) distance = -1;
		else{
			double ratio = rssi * 1.0 / referencePower;
			if(ratio < 1.0) distance = Math.pow(ratio, 10);
			else{
				distance = (0.42093 * Math.pow(ratio, 6.9476)) + 0.54992;
			}
		}
		return distance;
	}
	
	/**
	 * Broadcasts a single play/pause key-down event as a media button intent.
	 */
	private void sendMediaBroadCast(){
		Intent mbIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		mbIntent.putExtra(Intent.EXTRA_KEY_EVENT, event);
		sendBroadcast(mbIntent);
	}
	
	/**
	 * Builds the ongoing notification that opens MainActivity. The resource ID R.layout.splash
	 * serves as the non-zero notification ID that startForeground requires.
	 */
	private void setServiceForeground(){
		Notification notification = new Notification(R.drawable.action_bar_logo, 
				getResources().getText(R.string.app_name), 
				System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
				Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification = Notification.Builder.recoverBuilder(this, notification)
				.setContentTitle(getResources().getText(R.string.app_background_service_Title))
				.setContentText(getResources().getText(R.string.app_background_service_info))
				.setContentIntent(pendingIntent).build();
		startForeground(R.layout.splash, notification);
	}
	
	/**
	 * Posts a one-off notification that opens MainActivity, cancels on tap and uses the default
	 * sound, vibration and lights.
	 */
	private void messageNotification(String tickerText, String contentText){
		Random random = new Random();
		NotificationManager manger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.action_bar_logo, 
				tickerText, 
				System.currentTimeMillis());
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		notification.defaults = notification.defaults | Notification.DEFAULT_ALL;
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, 
				notificationIntent, 0);
		notification = Notification.Builder.recoverBuilder(this, notification)
				.setContentTitle(getResources().getText(R.string.app_name))	//title
				.setContentText(contentText)	//content
				.setContentIntent(pendingIntent).build();
		// A random ID makes each call post a new notification instead of replacing the previous
		// one.
		int id = random.nextInt(Integer.MAX_VALUE);
		manger.notify(id, notification);
	}
	
	
	/**
	 * Posts the loss or find-device alarm under the given ID so cancleAlarmWirelessLost can remove
	 * it. device must not be null, because its name goes into the text. content becomes the
	 * ticker.
	 */
	private void alarmWirelessLost(int id, String content, String uri, Device device){	
		NotificationManager manger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.action_bar_logo;
		notification.tickerText = content;
		notification.when = System.currentTimeMillis();
		notification = Notification.Builder.recoverBuilder(this, notification)
				.setContentTitle(getResources().getText(R.string.alert_title))
				.setContentText("\"" + device.getName() + "\"" + getResources().getText(R.string.alert_info))
				.setContentIntent(null).build();
		// A null URI selects the default ringtone; otherwise the stored string is parsed as the
		// sound URI.
		if(uri == null){
			notification.sound = AppUtils.getDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
		} else {
			notification.sound = Uri.parse(uri);
		}
		notification.audioStreamType = AudioManager.STREAM_ALARM;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// FLAG_INSISTENT keeps repeating the sound on the alarm stream until the notification is
		// cancelled.
		notification.flags |= Notification.FLAG_INSISTENT ;     
		manger.notify(id, notification);
	}
	
	/**
	 * Removes the notification with this ID, which also stops an insistent alarm sound.
	 */
	private void cancleAlarmWirelessLost(int id){
		NotificationManager manger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manger.cancel(id);
	}
	
	/**
	 * Checks only the top activity of the first running task against two camera package names and
	 * one activity class name. An empty task list would make get(0) throw.
	 */
	private boolean isCameraAppRunning(){
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(3);
		
		String activityPackageName = taskInfo.get(0).topActivity.getPackageName();
		
		if("com.google.android.GoogleCamera".equals(activityPackageName)){
			isRunning = true;
		} else if("com.android.camera".equals(activityPackageName)){
			isRunning = true;
		} else if("com.zalvazo.wirelesslose.CameraActivity".equals(taskInfo.get(0).topActivity.getClassName())){
			isRunning = true;
		}
		
		if(isRunning ==  false){
			if(DEBUG)Log.i(TAG, "isCameraAppRunning  false");
		} else {
			if(DEBUG)Log.i(TAG, "isCameraAppRunning  true");
		}
		
		return isRunning;
	}
	
	private void stopServiceForeground(){
		stopForeground(true);
	}
	
	/**
	 * Receives phone events broadcast inside the app and forwards each one to the watch when its
	 * setting is on. The receiver is registered with the app permission, so only senders holding
	 * it are delivered.
	 */
	private class NotificationRecevier extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(NOTIFICATION_CALL_ACTION)){
				String callName = intent.getStringExtra("call_number");
				
				boolean isEnable = AppConfig.getInstance(getApplicationContext()).getConfigBoolean("call_notification");
				if(DEBUG)Log.i(TAG, "CoreService call: " + callName + "  enable: " + isEnable);
				if(isEnable){
					mZalvaZoSWatchBleEntity.notificationCall(mBleDeviceAddress, callName, null);
				}
				// A call broadcast with no number is treated as the call ending. If this service
				// silenced the ringer, the ringer is turned back on.
				if(callName == null && mSilenceRinger){
					setAudioRingerAble(true);
				}
			}  else if(intent.getAction().equals(NOTIFICATION_MSG_ACTION)){
				String packageName = intent.getStringExtra("package_name");
				String contentMsg = intent.getStringExtra("ticker_text");
				String title = intent.getStringExtra("title_text");
				boolean isEnable = AppConfig.getInstance(getApplicationContext()).getConfigBoolean("im_notification");
				boolean isEmailEnable = AppConfig.getInstance(getApplicationContext()).getConfigBoolean("email_notification");
				// Instant messages are forwarded only from three fixed package names. packageName
				// must not be null, because equals is called on it.
				if(isEnable &&
						(packageName.equals("com.sina.weibo") || packageName.equals("com.tencent.mobileqq") || packageName.equals("com.tencent.mm"))){
					mZalvaZoSWatchBleEntity.notificationMsg(mBleDeviceAddress, title, contentMsg, null);
				}
				
				// Separate from the check above, so a message that meets both conditions is sent
				// to the watch twice.
				if(isEmailEnable && AppUtils.checkEmailFitRegex(title) && isEmailEnable){
					mZalvaZoSWatchBleEntity.notificationMsg(mBleDeviceAddress, title, contentMsg, null);
				}
				
			} else if(intent.getAction().equals(NOTIFICATION_SMS_ACTION)){
				String number = intent.getStringExtra("sms_number");
				String content = intent.getStringExtra("sms_body");
				boolean isEnable = AppConfig.getInstance(getApplicationContext()).getConfigBoolean("sms_notification");
				Log.i(TAG, "CoreService sms: " + number + "  " + "  " + content + "  enable: " + isEnable);
				
				if(isEnable){
					mZalvaZoSWatchBleEntity.notificationSMS(mBleDeviceAddress, 
							number, 
							content, 
							null);
				}
			} else if(intent.getAction().equals(NOTIFICATION_MEDIA_ACTION)){
				String track = intent.getStringExtra("track");
				String artist = intent.getStringExtra("artist");
				// Media track info is always forwarded, with no setting check.
				mZalvaZoSWatchBleEntity.sendMusicInfo(mBleDeviceAddress, artist, track, null);
			} else if(intent.getAction().equals(NOTIFICATION_ALARM_ACTION)){
				Log.i(TAG, "----> " + intent.getStringExtra("event"));
				Log.i(TAG, "----> " + intent.getStringExtra("event_time"));
				Log.i(TAG, "----> " + intent.getStringExtra("event_id"));
				String event = intent.getStringExtra("event");
				String eventTime = intent.getStringExtra("event_time");
				String eventId = intent.getStringExtra("event_id");
				// The event ID must be a numeric string, or parseInt throws before any
				// notification is posted.
				SqliteHelper.getInstance(getApplicationContext()).deleteAlarmEvent(Integer.parseInt(eventId));
				messageNotification(event, event + " AT " + eventTime);
				boolean isEnable = AppConfig.getInstance(getApplicationContext()).getConfigBoolean("im_notification");
				
				if(isEnable){
					mZalvaZoSWatchBleEntity.notificationMsg(mBleDeviceAddress, 
							getApplicationContext().getResources().getString(R.string.navigate_message), 
							event + " AT " + eventTime, 
							null);
				}
			}
		}
		
	}
	
	/**
	 * Listens for five actions; the sport, battery and brightness actions are broadcast by this
	 * service and are not received here.
	 */
	private void registerNotificationRecevier(){
		mNotificationRecevier = new NotificationRecevier();
		IntentFilter filter = new IntentFilter();
		filter.addAction(NOTIFICATION_CALL_ACTION);
		filter.addAction(NOTIFICATION_MSG_ACTION);
		filter.addAction(NOTIFICATION_SMS_ACTION);
		filter.addAction(NOTIFICATION_MEDIA_ACTION);
		filter.addAction(NOTIFICATION_ALARM_ACTION);
		// Requiring the app permission limits delivery to broadcasters that hold it.
		registerReceiver(mNotificationRecevier, filter, Manifest.permission.JPUSH_MESSAGE, null);
	}
	
	private void unRegisterNotificationRecevier(){
		unregisterReceiver(mNotificationRecevier);
	}
	
	/**
	 * Started in onCreate and stopped by stopAlarmTasks in appExit, on the same TaskManager
	 * singleton.
	 */
	private void initAlarmTasks(){
		TaskManager taskManager = TaskManager.getInstance(this);
		taskManager.startAlarmUploadProcess();
	}
	
	private void stopAlarmTasks(){
		TaskManager taskManager = TaskManager.getInstance(this);
		taskManager.stopAlarmUploadProcess();
	}
	
	/**
	 * Each location fix is stored in the database, where sendSos later reads the latest one.
	 */
	private void trackLocation(){
		LbsManager lbsManager = LbsManager.getInstance(getApplicationContext());
		lbsManager.setOnMapLocationListener(new MapLocationListener() {
			@Override
			public void onLocationChanged(MapLocation mapLocation) {
				SqliteHelper.getInstance(getApplicationContext()).insertLocationValue("", mapLocation);
			}
		});
		
		lbsManager.setMapProvider(MapProvider.GAODE_MAP);
		lbsManager.setLocationType(LocationType.MULTY_LOCATON);
		lbsManager.startLocate();
	}
	
	private void cancelTrackLocation(){
		LbsManager lbsManager = LbsManager.getInstance(getApplicationContext());
		lbsManager.stopLocate();
	}
	
	/**
	 * Compares the averaged RSSI to the threshold from getRssiByArea. It raises the loss alarm
	 * once when the signal drops below it and cancels the alarm on any reading at or above it.
	 * Devices not in the database are ignored entirely.
	 */
	private void checkDistanceByArea(String address, int rssiValue){
		Device device = SqliteHelper.getInstance(this).getDeviceByAddress(address);
		int distance = AppConfig.getInstance(getApplicationContext()).getConfigInt("loss_distance");
		int value = getRssiByArea(distance);	
		
		if(device != null){
			// With the threshold at -90, an average of -95 alarms while mHasLost is false, and a
			// later -80 cancels the alarm and rearms it.
			if(rssiValue < value && mHasLost == false){
				alarmWirelessLost(getUnioIdByAddress(address), device.getName() + getResources().getString(R.string.device_setting_loss_tip), device.getRingToneUriStr(), device);
				mHasLost = true;
			} else if (rssiValue >= value) {
				cancleAlarmWirelessLost(getUnioIdByAddress(address));
				mHasLost = false;
			}
			
			// Each reading of a known device is also broadcast with action 1 and the absolute RSSI
			// value.
			Intent i = new Intent(NOTIFICATION_BRIGHTNESS_ACTION);
			i.putExtra("action", 1);
			i.putExtra("rssi", Math.abs(rssiValue));
			sendBroadcast(i);
		}
	}
	
	/* The loss threshold is a fixed RSSI in dBm, whatever area is configured */
	private int getRssiByArea(int distance){
		return -90;
	}
	
	/**
	 * Adds the last two hex octets of a colon-separated address. An address ending 0A:1F gives 10
	 * + 31 = 41, and addresses ending 01:02 and 02:01 both give 3.
	 */
	private int getUnioIdByAddress(String address){
		String[] ids = address.split(":");
		int lastByte = Integer.parseInt(ids[ids.length - 1], 16);
		int secondLastByte = Integer.parseInt(ids[ids.length - 2], 16);
		return lastByte + secondLastByte;
	}
	
	/**
	 * Reply payload carried in Message.obj. A plain object like this can only be delivered to a
	 * Messenger in the same process.
	 */
	public class MessageReplyObject{
		public Object connectStatus;
		public Object deviceAddress;
	}
	
	/**
	 * Switches normal to silent, and silent back to normal, setting mSilenceRinger to match.
	 * Vibrate mode, and modes already in the target state, are left unchanged.
	 */
	private void setAudioRingerAble(boolean enable){
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		 if(enable == false){		//set silent mode
			 int mode = am.getRingerMode();
			 if(mode == AudioManager.RINGER_MODE_SILENT){
				 
			} else if(mode == AudioManager.RINGER_MODE_NORMAL){
				Log.i(TAG, "setAudioRingerAble # " + "RINGER_MODE_SILENT ");
				 am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				 mSilenceRinger = true;
			} else if(mode == AudioManager.RINGER_MODE_VIBRATE){
				
			}
		 } else {
			 int mode = am.getRingerMode();
			 if(mode == AudioManager.RINGER_MODE_SILENT){
				Log.i(TAG, "setAudioRingerAble # " + "RINGER_MODE_NORMAL ");
				am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				mSilenceRinger = false;
			} else if(mode == AudioManager.RINGER_MODE_NORMAL){
				 
			 } else if(mode == AudioManager.RINGER_MODE_VIBRATE){
				 
			 }
		 }
	}
	
	/**
	 * Silences the ringing call. Failures such as a missing permission are only logged.
	 */
	private void silenceRinger(){
		TelecomManager telecomManager = (TelecomManager)getSystemService(Context.TELECOM_SERVICE);  
        try {  
            telecomManager.silenceRinger();
        } catch (Exception e) {  
        	Log.e(TAG, "silenceRinger", e);
        }
	}
	
	/**
	 * Ends the current call. Any exception, including a missing permission, is caught and logged.
	 */
	private void endCall(){
		TelecomManager telecomManager = (TelecomManager)getSystemService(Context.TELECOM_SERVICE);  
        try {  
            telecomManager.endCall();
        } catch (Exception e) {  
        	Log.e(TAG, "endCall", e);
        }
	}

	/**
	 * Answers the ringing call. Errors are logged, not rethrown.
	 */
	private void answerRingingCall(){
		TelecomManager telecomManager = (TelecomManager)getSystemService(Context.TELECOM_SERVICE);  
        try {  
            telecomManager.acceptRingingCall();
        } catch (Exception e) {  
        	Log.e(TAG, "answerRingingCall", e);
        }
	}
	
	/**
	 * Starts a recording whose finished file is passed to sendSos. The player callbacks are
	 * no-ops.
	 */
	private void captureAudio(){
		HandleAudioPlayerRecorder audio = new HandleAudioPlayerRecorder(this.getApplicationContext(), new InterfaceAudioEvents() {
			@Override
			public void audioRecordStarted() {
				Log.i(TAG, "---> audioRecordStarted");
			}
			
			@Override
			public void audioRecordDone(String audioPathName) {
				Log.i(TAG, "---> audioRecordDone : " + audioPathName);
				sendSos(audioPathName);
			}
			
			@Override
			public void audioPlayeStarted() {
				
			}
			
			@Override
			public void audioPlayeDone() {
				
			}
		});
		// The 8L argument is passed unchanged to the recorder.
		audio.startAudioRecording(8L);
	}
	
	/**
	 * Uploads only while a user is logged in. The recorded file goes with the latest stored
	 * location, and the result is only logged.
	 */
	private void sendSos(String path){
		AppServerManager manager = AppServerManager.getInstance((AppApplication)this.getApplication());
		if(manager.isLogining()){
			MapLocation location = SqliteHelper.getInstance(getApplicationContext()).getLatestLocation("");
			// With no stored location yet, 0,0 coordinates are sent.
			if(location == null){
				location = new MapLocation();
				location.setLongitude(0D);
				location.setLatitude(0D);
			}
			manager.submitSosInfor(new File(path), location.getLongitude(), location.getLatitude(), new AppServerManager.PostDataCallback() {
				@Override
				public void PostDataSucc(Object result) {
					Log.i(TAG, "---> sendSos succ");
				}
				
				@Override
				public void PostDataError(Object result) {
					Log.i(TAG, "---> sendSos fail");
				}
			});
		}
	}
	
	 /**
	  * Turns push messages into local notifications, optional watch messages and unread flags in
	  * config. Each action type has a fixed content class that the cast requires.
	  */
	 public class MessageReceiver extends BroadcastReceiver {

		    @Override
		    public void onReceive(Context context, Intent intent) {
		        if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
		            PushMessage manager  = (PushMessage) intent.getSerializableExtra(KEY_MESSAGE);
		            if(manager.getActionType().equals("ReplyDataCenter")){
		            	PushDataCentreInfo info = (PushDataCentreInfo) manager.getContent();
		            	// Replies are shown unless a user is logged in and wrote the reply, so the
		            	// user is not notified of their own posts.
		            	if(!AppServerManager.getInstance((AppApplication)getApplication()).isLogining() ||
		            			!AppServerManager.getInstance((AppApplication)getApplication()).getUserId().equals(info.getReplyUserId())){
		            		messageNotification(info.getReplyUserName() + getApplicationContext().getResources().getString(R.string.push_data_centre_message), 
		    						info.getReplyUserName() + getApplicationContext().getResources().getString(R.string.push_data_centre_message) + "  \"" + info.getReplyContent() + "\"");
		            		boolean isEnable = AppConfig.getInstance(getApplicationContext()).getConfigBoolean("im_notification");
		    				if(isEnable){
		    					mZalvaZoSWatchBleEntity.notificationMsg(mBleDeviceAddress, 
		    							getApplicationContext().getResources().getString(R.string.navigate_data_core), 
		    							info.getReplyUserName() + getApplicationContext().getResources().getString(R.string.push_data_centre_message) + "  \"" + info.getReplyContent() + "\"", 
		    							null);
		    				}
		    				// Flags unread data-centre replies in config.
		    				AppConfig.getInstance(getApplicationContext()).setConfigBoolean("push_data_center", true);
		            	}
		            	
		            } else if(manager.getActionType().equals("ReplyGroupMessage")){
		            	PushGroupMessage info = (PushGroupMessage) manager.getContent();
		            	if(!AppServerManager.getInstance((AppApplication)getApplication()).isLogining() ||
		            			!AppServerManager.getInstance((AppApplication)getApplication()).getUserId().equals(info.getReplyUserId())){
		            		messageNotification(info.getReplyUserName() + getApplicationContext().getResources().getString(R.string.push_social_message), 
		    						info.getReplyUserName() + getApplicationContext().getResources().getString(R.string.push_social_message) + "  \"" + info.getReplyContent() + "\"");
		            		boolean isEnable = AppConfig.getInstance(getApplicationContext()).getConfigBoolean("im_notification");
		    				if(isEnable){
		    					mZalvaZoSWatchBleEntity.notificationMsg(mBleDeviceAddress, 
		    							getApplicationContext().getResources().getString(R.string.navigate_circle), 
		    							info.getReplyUserName() + getApplicationContext().getResources().getString(R.string.push_social_message) + "  \"" + info.getReplyContent() + "\"", 
		    							null);
		    				}
		    				AppConfig.getInstance(getApplicationContext()).setConfigBoolean("push_group_message", true);
		            	}
		            } else if(manager.getActionType().equals("SOS")){
		            	// SOS and invite pushes notify without the own-author check used for
		            	// replies.
		            	PushSosInfo info = (PushSosInfo) manager.getContent();
		            	messageNotification(info.getSendSOSUName() + getApplicationContext().getResources().getString(R.string.push_sos_message), 
	    						info.getSendSOSUName() + getApplicationContext().getResources().getString(R.string.push_sos_message));
	            		boolean isEnable = AppConfig.getInstance(getApplicationContext()).getConfigBoolean("im_notification");
	    				if(isEnable){
	    					mZalvaZoSWatchBleEntity.notificationMsg(mBleDeviceAddress, 
	    							getApplicationContext().getResources().getString(R.string.navigate_message), 
	    							info.getSendSOSUName() + getApplicationContext().getResources().getString(R.string.push_sos_message), 
	    							null);
	    				}
	    				AppConfig.getInstance(getApplicationContext()).setConfigBoolean("push_message", true);
		            } else if(manager.getActionType().equals("Invite")){
		            	PushInviteInfo info = (PushInviteInfo) manager.getContent();
		            	messageNotification(info.getSendInviteUName() + getApplicationContext().getResources().getString(R.string.push_invite_message), 
	    						info.getSendInviteUName() + getApplicationContext().getResources().getString(R.string.push_invite_message));
	            		boolean isEnable = AppConfig.getInstance(getApplicationContext()).getConfigBoolean("im_notification");
	    				if(isEnable){
	    					mZalvaZoSWatchBleEntity.notificationMsg(mBleDeviceAddress, 
	    							getApplicationContext().getResources().getString(R.string.navigate_message), 
	    							info.getSendInviteUName() + getApplicationContext().getResources().getString(R.string.push_invite_message), 
	    							null);
	    				}
	    				AppConfig.getInstance(getApplicationContext()).setConfigBoolean("push_message", true);
		            }
		        }
		    }
	}
	
	/**
	 * Registered with the same app permission as NotificationRecevier. Its priority only affects
	 * the order of ordered broadcasts.
	 */
	private void registerPushMessageReceiver(){
		mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter, Manifest.permission.JPUSH_MESSAGE, null);
	}
	
	private void unregisterPushMessageReceiver(){
		unregisterReceiver(mMessageReceiver);
	}
	
	/**
	 * Gives WorkHandler its own looper so database inserts and BLE setup run off the main thread.
	 */
	private class WorkThread extends Thread{

		public WorkThread() {
			super("SmartWatchCoreService Thread");
		}
		
		@Override
		public void run() {
			// prepare must come before the handler is created, because a no-argument Handler binds
			// to the current thread's looper. loop then blocks until appExit quits it.
			Looper.prepare();
			mWorkHandler = new WorkHandler();
			
			Looper.loop();
		}
	}
}
