package cn.zalvazo.vigor.api.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState;
import cn.zalvazo.vigor.api.common.ZalvaZoAppUtils;
import cn.zalvazo.vigor.api.common.ZalvaZoStringUtils;

import java.util.List;
import java.util.UUID;

/**
 * <p>
 * Description: SDK 核心类<br>
 * <p>
 * <font color="#000000">
 * ZalvaZoVigorApi 为 SDK 的核心类，管理 SDK 正常使用过程中所必须进行的操作：<br>
 * <br>1、蓝牙打开状态监听
 * <br>2、业务相关蓝牙设备动作代理（扫描、连接 等）
 * <br>3、蓝牙模块底层操作代理
 * </font>
 */

public class ZalvaZoVigorApi {
	private static final String TAG = "ZalvaZo_Api_Wrist_Android";

	//Class instance
	private static ZalvaZoVigorApi mInstance;

    /**
     * 上下文引用 ( 以该引用作为模块中对 SDK 其它功能模块的连接点 )
     */
	private Context mContext;

	private boolean isApiRequestMeet;					// 应用对 Api 要求的满足状态
	private boolean isDeviceBleSupported; 				// 设备蓝牙状态
	private boolean isDeviceBleAdapterOn;               // 设备蓝牙模块打开状态
	private BluetoothAdapter mBluetoothAdapter;       	// BluetoothAdapter
	private IntentFilter mBluetoothStateBroacastFilter; // 蓝牙状态广播过滤器
	private ZalvaZoBluetoothLeService mBluetoothLeService;
	private ZalvaZoBleScanProxy mZalvaZoBleScanProxy;
	private ZalvaZoBaseProxy mZalvaZoBleProxy;
	private MessageHandler mMessageHandler;
	private MessageHandlerThread mMessageHandlerThread;


	private ZalvaZoVigorApi(Context context) {
		mBluetoothStateBroacastFilter = null;

		mContext = context;

		// Bitwise & rather than && means both the permission check and the service-component check
		// always run, even when the first one fails.
		isApiRequestMeet = ZalvaZoAppUtils.checkPermisson(mContext)
				         & ZalvaZoAppUtils.checkServiceComponent(mContext);

		if (isApiRequestMeet) {
			deviceBleSupportCheck();
		}

		// isDeviceBleSupported stays false when permissions or the service component are missing.
		// In that case no receiver is registered, and destroy skips the unregister call.
		if (isDeviceBleSupported) {
			deviceBleStateCheck();
		}
	}


	/**
	 * SDK 静态入口
	 * @param context
	 */
	public static void initSDK (Context context) {
		if (context == null) {
			Log.e(TAG, "ZalvaZoVigorApi initSDK Context is null");
			return;
		}

		// Only the first call creates the instance. Later calls, including ones with a different
		// context, are ignored until stopSDK clears it.
		if (null == mInstance){
			mInstance = new ZalvaZoVigorApi (context);
		}
	}


	/**
	 * 获得 SDK 实例
	 * @return
	 */
	public static ZalvaZoVigorApi peekInstance() {
		if (mInstance == null) {
			Log.e(TAG, "ZalvaZoVigorApi initSDK is not called");
		}

		return mInstance;
	}


	/**
	 * 关闭 SDK
	 */
	public static void stopSDK() {
		// The service is stopped first, which clears isDeviceBleAdapterOn when it was bound.
		// destroy then unregisters the receiver.
		if (null != mInstance) {
			mInstance.stopBletoothLeService();
            mInstance.stopScanIfStart();
			mInstance.destroy();

			mInstance = null;
		}
	}


	public Context getContext() {
		return mContext;
	}

	/**
	 * 设置蓝牙扫描器代理
	 * @param scanProxy 设置 SDK 扫描器代理
	 */
	public void setZalvaZoBleScanProxy (ZalvaZoBleScanProxy scanProxy) {
		mZalvaZoBleScanProxy = scanProxy;
	}

	/**
	 * 获取蓝牙设备扫描器代理
	 * @return 返回 SDK 扫描器代理
	 */
	public ZalvaZoBleScanProxy getZalvaZoBleScanProxy() {
		return mZalvaZoBleScanProxy;
	}


	/**
	 * 设置 SDK 设备代理
	 * @param zalvaZoBleProxy 设置 SDK 蓝牙连接代理
	 */
	public void setZalvaZoBleProxy (ZalvaZoBaseProxy zalvaZoBleProxy) {
		mZalvaZoBleProxy = zalvaZoBleProxy;
	}


	/**
	 * 获得蓝牙连接代理
	 * @return 返回 SDK 蓝牙连接代理
	 */
	public ZalvaZoBaseProxy getZalvaZoBleProxy() {
		return mZalvaZoBleProxy;
	}


	/**
	 * 开始扫描附近的 ble 设备
	 */
	public boolean StartScanLe() {

		boolean scanResult = false;

		if (null == mZalvaZoBleScanProxy) {
			Log.e(TAG, "mZalvaZoBleScanProxy is null");
			return false;
		}

		// A second start while a scan is running is rejected rather than restarting the scan.
		if(mZalvaZoBleScanProxy.isScanRuning()) {
			Log.e(TAG,"ble protocol stack is scaning");
			return false;
		}

		// When the adapter flag is off, this only asks for Bluetooth to be enabled and returns
		// false. The caller has to call again after the adapter comes on.
		if (true == isDeviceBleAdapterOn) {
            scanResult = mZalvaZoBleScanProxy.startScanBleDevices();
		} else {
			checkBleAdapterEnabled();
		}
		
		return scanResult;
	}


	/**
	 * 结束扫描附近的 ble 设备
	 */
	public void StopScanLe() {
        if (null == mZalvaZoBleScanProxy) {
            Log.e(TAG, "mZalvaZoBleScanProxy is null");
            return;
        }

    	// Stop is sent only when the adapter flag is on and a scan is running. Otherwise the call
    	// is a no-op.
    	if (isDeviceBleAdapterOn == true && mZalvaZoBleScanProxy.isScanRuning()){
            mZalvaZoBleScanProxy.stopScanBleDevices();
        }
	}


	/**
	 * 连接 BLE 设备
	 *
	 * @param address
	 * 		蓝牙地址
	 * @return
	 * 		<ul>
	 * 			<li>true : 操作发送成功</li>
	 * 			<li>false : 操作发送失败</li>
	 * 		</ul>
	 */
	public boolean connectBleDevice (final String address) {
        if (null == mZalvaZoBleProxy) {
            Log.e(TAG, "mZalvaZoBleProxy is null");
            return false;
        }

		// checkBluetoothAddress accepts only uppercase colon-separated form. For example,
		// "00:11:22:AA:BB:CC" passes, while "00:11:22:aa:bb:cc" is rejected.
		if (ZalvaZoStringUtils.isEmpty(address) || (BluetoothAdapter.checkBluetoothAddress(address) == false)) {
			Log.i(TAG, "connectBleDevice macAddress is invalid " + address);
			return false;
		}

        return mZalvaZoBleProxy.connectBleDevice(address);
	}


	/**
	 * 断开 GATT 连接
	 * @param address
	 */
	public void disconnectBleDevice(final String address)
	{
        if (null == mZalvaZoBleProxy) {
            Log.e(TAG, "mZalvaZoBleProxy is null");
            return;
        }

		if (ZalvaZoStringUtils.isEmpty(address) || (BluetoothAdapter.checkBluetoothAddress(address) == false)) {
			Log.i(TAG, "connectBleDevice macAddress is invalid " + address);
			return;
		}

		// 执行完可以异步获得结果
        mZalvaZoBleProxy.disConnectGATTServer(address);
	}


	/**
	 * 获得远端蓝牙信息
	 * @param address
	 * 		远端蓝牙设备地址
	 * @return
	 * 		远端蓝牙设备相关状态
	 */
	public BluetoothDevice getRemoteDevice(String address) {
		if (isDeviceBleAdapterOn == false) {
			return null;
		}

		// getRemoteDevice rejects addresses that are not in valid uppercase colon-separated form.
		return mBluetoothAdapter.getRemoteDevice(address);
	}


	/**
	 * 获得远端 GATT 连接状态
	 * @param bleDevice
	 * @return
	 * 		<ul>
	 * 			<li>BluetoothProfile.STATE_CONNECTED : 已连接</li>
	 * 			<li>BluetoothProfile.STATE_DISCONNECTED : 未连接</li>
	 * 		</ul>
	 */
	public int getConnectionState (BluetoothDevice bleDevice)
    {
		int connState = BluetoothProfile.STATE_DISCONNECTED;

		// Reports STATE_DISCONNECTED while the service is not yet bound.
		if (mBluetoothLeService != null) {
			connState = mBluetoothLeService
					.getBluetoothManager()
					.getConnectionState(bleDevice, BluetoothProfile.GATT);
		}

		return connState;
	}


    /**
     * Return the state of that profile connection
     *
     * @param address
     * 			远端设备地址
     *
     * @return
     */
	public int getConnectionStatusByAddress (final String address) {
		int connectState;
		// With the adapter flag off, the result is STATE_DISCONNECTED without querying the system.
		if (isDeviceBleAdapterOn == false || mBluetoothLeService == null || BluetoothAdapter.checkBluetoothAddress(address) == false) {
			connectState = BluetoothProfile.STATE_DISCONNECTED;
			Log.e(TAG, "isDeviceBleAdapterOn is false");
		} else {
			connectState = getZalvaZoBluetoothLeService().getBluetoothManager().getConnectionState(getBluetoothAdapter().getRemoteDevice(address), BluetoothProfile.GATT);
		}

		return connectState;
	}


	/**
	 * 获得远端蓝牙设备的某个输出特征值
	 * @param address
	 * 		蓝牙设备的地址
	 * @param servUuid
	 * 		蓝牙设备服务的 UUID
	 * @param charUuid
	 * 		蓝牙设备服务输出特征值的 UUID
	 * @return
	 * 		返回蓝牙设备服务输出特征值 UUID 所代表的输出特征值
	 */
	public BluetoothGattCharacteristic getGattCharacteristic(String address, UUID servUuid, UUID charUuid)
	{
		BluetoothGattCharacteristic gattCharac = null;

		// Returns null when there is no GATT for this address or the device lacks the requested
		// service.
		if (mBluetoothLeService != null && mBluetoothLeService.getBluetoothGatt(address) != null) {
			BluetoothGattService gattService = mBluetoothLeService
					.getBluetoothGatt(address).getService(servUuid);
			if (gattService != null) {
				gattCharac = gattService.getCharacteristic(charUuid);
			} else {
				Log.w(TAG, "Service is not found:  " + servUuid);
			}
		}
		return gattCharac;
	}

	/**
	 * 向 Gatt 特征值写入数据
	 * @param address 蓝牙设备地址
	 * @param charac 输出特征值
	 * @return
	 * 		操作发送状态
	 */
	public boolean writeCharacteristic (String address, BluetoothGattCharacteristic charac)
    {
		// Short-circuit evaluation: a null characteristic or an off adapter returns false before
		// the GATT is touched.
		return ((isDeviceBleAdapterOn == true) && (charac != null)
        && (mBluetoothLeService != null) && (mBluetoothLeService.getBluetoothGatt(address) != null)
        && (mBluetoothLeService.getBluetoothGatt(address).writeCharacteristic(charac) == true));
	}

	/**
	 * 从 Gatt 特征值中读数据
	 * @param address  蓝牙设备地址
	 * @param charac 输出特征值
	 * @return
	 */
	public boolean readCharacteristic (String address, BluetoothGattCharacteristic charac)
    {
		return ((isDeviceBleAdapterOn == true)
        && (mBluetoothLeService != null) && (mBluetoothLeService.getBluetoothGatt(address) != null)
        && (mBluetoothLeService.getBluetoothGatt(address).readCharacteristic(charac) == true));
	}

	/**
	 * 开启或者关闭远端 GATT 上报状态
	 * @param address
	 * 		远端蓝牙设备地址
	 * @param charac
	 * 		蓝牙服务输出特征值
	 * @param enabled
	 * 	     true : 开启 <br>
	 *       false : 关闭
	 * @return
	 */
	public boolean setCharacteristicNotification (final String address, BluetoothGattCharacteristic charac, boolean enabled)
	{
        return ((isDeviceBleAdapterOn == true) && (mBluetoothLeService != null) && (mBluetoothLeService.setCharacteristicNotification(address, charac, enabled) == true));
	}


	/**
	 * 是否开启当前输出特征值的上报状态
	 * @param address 远端蓝牙设备地址
	 * @param charac 蓝牙服务输出特征值
	 * @return true : 已开启 false : 未开启
	 */
	public boolean isNotificationEnabled (final String address, BluetoothGattCharacteristic charac)
    {
       return ((isDeviceBleAdapterOn == true) && (mBluetoothLeService != null) && (mBluetoothLeService.isNotificationEnabled(address, charac) == true));
    }


	/**
	 * Retrieves the RSSI for a given le connection.
	 * Gets the RSSI for a connection to the Device.
	 */
	public synchronized boolean readRemoteRssiValue(String address)
	{
		return ((isDeviceBleAdapterOn == true) && (mBluetoothLeService != null)
		&& (mBluetoothLeService.getBluetoothGatt(address) != null)
		&& (mBluetoothLeService.getBluetoothGatt(address).readRemoteRssi() == true));
	}


	/**
	 * 设置代理回调接口的实例化对象
	 * @param bleOperationCb SDK 关于蓝牙操作相关的状态回调实例化对象
	 */
	public void setOnBleOperationStateCb (ZalvaZoBleOperationState bleOperationCb)
    {
	}


	/**
	 * SDK 是否成功启动的判断
	 * @return
	 * 		<ul>
	 *     		<li>true : 启动成功</li>
	 *     		<li>false : 启动失败</li>
	 *     	</ul>
	 */
	public boolean isBluetoothLeServiceRunning()
	{
		// Reflects the adapter flag, which is set once the bind request is accepted. It does not
		// wait for the service connection.
		return isDeviceBleAdapterOn;
	}


	/**
	 * Get the BluetoothAdapter Object.
	 * @return
	 * 		返回 BluetoothAdapter 对象
	 * @see BluetoothAdapter
	 */
	public BluetoothAdapter getBluetoothAdapter()
	{
		return mBluetoothAdapter;
	}


	/**
	 * Get the ZalvaZoBluetoothLeService Object.
	 * @return
	 * 		返回 ZalvaZoBluetoothLeService 对象
	 */
	public ZalvaZoBluetoothLeService getZalvaZoBluetoothLeService()
	{
		return mBluetoothLeService;
	}


    /**
     * Retrieves a list of supported GATT services on the connected device. This
     * should be invoked only after {@code BluetoothGatt#discoverServices()}
     * completes successfully.
     *
     * @param address
     * @return A {@code List} of supported services.
     */
	public List<BluetoothGattService> getSupportedGattServices(String address)
	{
		// Returns null while the service is not bound.
		return (mBluetoothLeService == null) ? null : mBluetoothLeService.getSupportedGattServices(address);
	}


	/**
	 * 终端 Ble 支援检测
	 */
	private void deviceBleSupportCheck()
	{
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			isDeviceBleSupported = false;
			Log.e(TAG, "checkDeviceBleSupport no ble support");
		}
		else
		{
			isDeviceBleSupported = true;
		}
	}


	private void deviceBleStateCheck() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // 注册蓝牙相关广播接收器
		mBluetoothStateBroacastFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		mBluetoothStateBroacastFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

		mContext.registerReceiver(localBluetoothAdapterStatesReceiver, mBluetoothStateBroacastFilter);

		// Starts false. It becomes true only through checkBleAdapterEnabled → BleAdapterOn when
		// the adapter is already enabled.
		isDeviceBleAdapterOn = false;
		checkBleAdapterEnabled();
	}


	/**
	 * Make sure that the device bluetooth adapter is available.
	 */
	public void checkBleAdapterEnabled()
	{
        if ( mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false) {
            // If BT is not on, request that it be enabled.
            Intent enableIntent = new Intent (BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The enable request is shown only when the context is an Activity. With any other
            // context nothing happens, and the adapter flag stays false until a STATE_ON broadcast
            // arrives.
            if (mContext instanceof Activity) {
            	((Activity) mContext).startActivity(enableIntent);
            }
        }
        else {
        	BleAdapterOn();
        }
	}
	
	private void destroy () {
		if (isDeviceBleSupported == true) {
            // Unregister broadcast listeners
    		mContext.unregisterReceiver (localBluetoothAdapterStatesReceiver);
    		if (isDeviceBleAdapterOn == true) {
    			BleAdapterOff();
    		}
		}
	}


	/**
	 * SDK 内部关闭正在进行的扫描
	 */
	private void stopScanIfStart () {
		if (null != mZalvaZoBleScanProxy && mZalvaZoBleScanProxy.isScanRuning()){
			mZalvaZoBleScanProxy.stopScanBleDevices();
		}
	}

	
	/**
	 * CallBack when {@code BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_ON} action detected.
	 */
	private void BleAdapterOn()
	{
		Log.i (TAG, "localBluetoothAdapterOn");
		startBletoothLeService();
	}

	
	/**
	 * CallBack when {@code BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_OFF} action detected.
	 */
	private void BleAdapterOff()
	{
		Log.i(TAG, "localBluetoothAdapterOff");
		stopBletoothLeService();
	}


	/**
	 * Start {@code ZalvaZoBluetoothLeService} for ble protocol stack.
	 */
	private void startBletoothLeService()
	{
		boolean ret;

		final Intent bindIntent = new Intent(mContext, ZalvaZoBluetoothLeService.class);
		
        // Repeated BleAdapterOn calls, such as several STATE_ON or bond broadcasts, do not bind
        // twice once the service is set.
        if (mBluetoothLeService == null) {
        	ret = mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
        	ret = true;
        }

        if (ret == true) {
        	Log.i(TAG, "start BluetoothLeService - success");
        	// Here the flag means only that the bind request was accepted. onServiceConnected may
        	// not have run yet, so mBluetoothLeService can still be null.
        	isDeviceBleAdapterOn = true;
        }
        else {
        	Log.i(TAG, "start BluetoothLeService - fail");
        }
	}

	
	/**
	 * Stop {@code ZalvaZoBluetoothLeService} for ble protocol stack.
	 */
	private void stopBletoothLeService() {
		// Ble Service shutdown
		if (mBluetoothLeService != null || isDeviceBleAdapterOn == true) {
            // Order matters here. GATT is closed before the service stops and unbinds, and the
            // handler thread is stopped last, after the service has been released.
            if (mBluetoothLeService != null) {
                mBluetoothLeService.BluetoothGattClose();
                mBluetoothLeService.stopSelf();
            }
            mContext.unbindService(mServiceConnection);

            mBluetoothLeService = null;
        	isDeviceBleAdapterOn = false;
        	stopMessageHandlerThread();
		}
	}


	/**
	 * Start MessageHandlerThread.
	 */
	private void startMessageHandlerThread() {
		// At most one handler thread exists at a time. A second connection does not start another.
		if (mMessageHandlerThread == null) {
			mMessageHandlerThread = new MessageHandlerThread();
			mMessageHandlerThread.start();
		}
	}


	/**
	 * Stop MessageHandlerThread.
	 */
	private void stopMessageHandlerThread() {
		synchronized (ZalvaZoVigorApi.this) {
		if(mMessageHandlerThread != null) {
			// Quitting the looper lets Looper.loop return, so run ends and the thread finishes.
			if (mMessageHandler != null) {
				mMessageHandler.getLooper().quit();
			}
			mMessageHandlerThread.interrupt();
			mMessageHandlerThread = null;
			mMessageHandler = null;
		}
		}
	}

	
	/**
	 * Code to manage Service lifecycle.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected (ComponentName componentName, IBinder service) {
			// The cast to LocalBinder holds only for a binder returned by
			// ZalvaZoBluetoothLeService in this process.
			mBluetoothLeService = ((ZalvaZoBluetoothLeService.LocalBinder) service).getService();

			// The handler thread starts only when initialize succeeds. Otherwise the service stays
			// bound, but no GATT events ever reach the proxy.
			if (!mBluetoothLeService.initialize()) {
				Log.i(TAG, "Unable to initialize BluetoothLeService");
			}
			else {
				// handler 只有在 bluetoothservice 释放后才进行释放
				startMessageHandlerThread();
			}
		}

		@Override
		public void onServiceDisconnected (ComponentName componentName) {
			mBluetoothLeService = null;
			Log.i(TAG, "BluetoothLeService disconnected");
		}
	};
	
	
	/**
	 * Handles Bluetooth status and low-energy events.
	 */
	private BroadcastReceiver localBluetoothAdapterStatesReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra yields ERROR, which falls to the default branch. The TURNING_ON
				// and TURNING_OFF states are ignored too.
				int curState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

				Log.i(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED --> " + curState);
				switch (curState) {
				case BluetoothAdapter.STATE_OFF:
					BleAdapterOff();
					break;
					
				case BluetoothAdapter.STATE_ON:					
					BleAdapterOn();
					break;

				default:
					break;
				}
			}
			else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			    final int curState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothAdapter.ERROR);

				Log.i(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED --> " + curState);
			    // Both a finished bond and a removed bond re-run BleAdapterOn, which binds only if
			    // no service is held. BOND_BONDING is ignored.
			    if ((BluetoothDevice.BOND_BONDED == curState) || (BluetoothDevice.BOND_NONE == curState)) {
			    	BleAdapterOn();
			    }
			}
		}
	};
	
	
	/**
	 * Created inside MessageHandlerThread.run after Looper.prepare, so it is bound to that
	 * thread's looper. Every proxy callback below therefore runs on that background thread, not on
	 * the main thread.
	 */
	private class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// The what codes 1–10 map to GATT events from the service, with the fields carried in
			// the Bundle under "ADDRESS", "STATUS" and similar keys. Unknown codes and events that
			// arrive while no proxy is set are dropped.
			switch (msg.what)
			{
				case ZalvaZoBluetoothLeService.GATT_CONNECT_MSG: // GATT connected
					if (null != mZalvaZoBleProxy) {
						mZalvaZoBleProxy.bleGattConnect(msg.getData().getString("ADDRESS"),
								msg.getData().getInt("STATUS"),
								msg.getData().getInt("NEW_STATUS"));
					}
					break;

				case ZalvaZoBluetoothLeService.GATT_DISCONNECT_MSG: // GATT disconnected
					if (null != mZalvaZoBleProxy) {
						mZalvaZoBleProxy.bleGattDisConnect(msg.getData().getString("ADDRESS"),
								msg.getData().getInt("STATUS"),
								msg.getData().getInt("NEW_STATUS"));
					}
					break;

				case ZalvaZoBluetoothLeService.GATT_SERVICE_DISCOVERED_MSG: // services discovered
					if (null != mZalvaZoBleProxy) {
						mZalvaZoBleProxy.bleServiceDiscovered(msg.getData().getString("ADDRESS"),
								msg.getData().getInt("STATUS"));
					}
					break;

				case ZalvaZoBluetoothLeService.GATT_CHARA_READ_MSG: // characteristic read
					if (null != mZalvaZoBleProxy) {
							mZalvaZoBleProxy.bleGattCharaRead (msg.getData().getString("ADDRESS"),
									(UUID)msg.obj,
									msg.getData().getInt("STATUS"),
									msg.getData().getByteArray("VALUE"));
					}
					break;

				case ZalvaZoBluetoothLeService.GATT_CHARA_WRITE_MSG: // characteristic write
					if (null != mZalvaZoBleProxy) {
							mZalvaZoBleProxy.bleGattCharaWrite (msg.getData().getString("ADDRESS"),
									(UUID)msg.obj,
									msg.getData().getInt("STATUS"));
					}
					break;

				case ZalvaZoBluetoothLeService.GATT_NOTIFY_MSG: // notification data
					if (null != mZalvaZoBleProxy) {
							mZalvaZoBleProxy.bleGattNotificationRead (msg.getData().getString("ADDRESS"),
									(UUID)msg.obj,
									msg.getData().getInt("STATUS"),
									msg.getData().getByteArray("VALUE"));
					}
					break;

				case ZalvaZoBluetoothLeService.GATT_DESCRIPTOR_WRITE: // descriptor write
					if (null != mZalvaZoBleProxy) {
							mZalvaZoBleProxy.bleGattDescriptionWirte (msg.getData().getString("ADDRESS"),
									(UUID)msg.obj,
									msg.getData().getInt("STATUS"),
									msg.getData().getBoolean("NEW_STATUS"));
					}
					break;

				case ZalvaZoBluetoothLeService.GATT_BLUETOOTH_GATT_NULL: // GATT internal error
					if (null != mZalvaZoBleProxy) {
							mZalvaZoBleProxy.bleGattInternalErr (msg.getData().getString("ADDRESS"));
					}
					break;

				case ZalvaZoBluetoothLeService.GATT_RECONNECT_SUCC_MSG: // GATT reconnect
					if (null != mZalvaZoBleProxy) {
							mZalvaZoBleProxy.bleGattReconnect (msg.getData().getString("ADDRESS"));
					}
					break;

				case ZalvaZoBluetoothLeService.GATT_REMOTE_RSSI_READ: // remote RSSI read
					if (mZalvaZoBleProxy != null) {
							mZalvaZoBleProxy.bleRemoteRssiValueRead (msg.getData().getString("ADDRESS"),
									msg.getData().getInt("STATUS"),
									msg.getData().getInt("RSSI_VALUE"));
					}
					break;

				default:
					break;
			}
		}
	};
	
	
	private class MessageHandlerThread extends Thread {

		public MessageHandlerThread() {
			super("MessageHandlerThread");
		}

		@Override
		public void run() {
			Looper.prepare();

			// The handler must be created after Looper.prepare and before it is passed to the
			// service; the service delivers its GATT events through this handler.
			synchronized (ZalvaZoVigorApi.this) {
				ZalvaZoBluetoothLeService service = mBluetoothLeService;
				if (mMessageHandlerThread != this || service == null) {
					return;
				}
				mMessageHandler = new MessageHandler();
				service.setActivityHandler(mMessageHandler);
			}

			Looper.loop();
		}
	}
}
