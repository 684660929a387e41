/*
 * Shows the watch page of the app's main activity, which displays the first bound device and its
 * connection state and offers connect, find, settings, search, unbind and exit actions. Each
 * onResume wires the click listeners and refreshes the device label. It then asks the core service
 * for each bound device's state, and the replies arrive on ServiceRecallHandler and update the
 * status text. Connect, find, unbind and the user-info push act only on the first entry that
 * SqliteHelper returns from getBoundDevice. Most commands are sent only while CoreServiceManager
 * reports that the core service is running.
 */
package com.zalvazo.smartwatch.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState.BleDeviceConnectStatus;
import cn.zalvazo.vigor.api.core.ZalvaZoVigorApi;

import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager;
import com.zalvazo.smartwatch.mobile.core.service.SmartWatchCoreService;
import com.zalvazo.smartwatch.mobile.data.mode.Device;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class MyWatchFragment extends OriginalFragment implements
		View.OnClickListener {
	/**
	 * Clickable rows of the inflated layout. They are looked up in onCreateView, and their
	 * listeners are set in initView on every resume. mDeviceLayout's tag also records that a
	 * connect was requested from this page.
	 */
	private View mDeviceLayout, mSettingLayout, mSearchLayout, mUnbindLayout,
			mExitAppLayout, mSearchDeviceLayout;

	/**
	 * Show the bound device as "name(address)", or the no-device title. The status text below it
	 * is hidden when nothing is bound.
	 */
	private TextView mDeviceName;
	private TextView mDeviceStatus;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a MainActivity, and any other host throws
		// ClassCastException. Later calls such as setActionBarTitle and toggle rely on this type.
		this.hostActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onOptionsItemSelected receives the home item that toggles the activity's menu.
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so the layout params of the root view in the XML are not
		// applied against the container.
		View view = inflater.inflate(R.layout.my_smart_watch_layout, null);
		PullToRefreshScrollView pullToRefreshScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.watch_scrollView);
		pullToRefreshScrollView.hideAllLoadingViews();// 禁止下拉显示 加载框
		mDeviceLayout = view.findViewById(R.id.device_layout);
		mSettingLayout = view.findViewById(R.id.setting_layout);
		mSearchLayout = view.findViewById(R.id.search_layout);
		mUnbindLayout = view.findViewById(R.id.unbind_layout);
		mExitAppLayout = view.findViewById(R.id.exit_app_layout);
		mSearchDeviceLayout = view.findViewById(R.id.search_device_layout);

		mDeviceName = (TextView) view.findViewById(R.id.device_name);
		mDeviceStatus = (TextView) view.findViewById(R.id.device_status);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		hostActivity.setActionBarTitle(R.string.navigate_watch);
		hostActivity.getSupportActionBar().setLogo(R.drawable.ic_menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The bottom panel is hidden while this page is resumed, and onDestroy makes it visible
		// again.
		hostActivity.setBottomPanelVisibility(View.GONE);

		initView();
		// Runs on every resume, so the label and the status request are refreshed after returning
		// from the settings or search pages.
		updateDeviceInfo();

		MobclickAgent.onPageStart(getString(R.string.navigate_watch));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getString(R.string.navigate_watch));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// After the toggle the item is still passed to super, so the superclass also sees the
			// home selection.
			hostActivity.toggle();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.device_layout:
			connectDevice();
			break;
		case R.id.setting_layout:
			// The true flag and the tag string are passed to the activity's fragment switch. Each
			// tap creates a new fragment instance.
			hostActivity.switchHomeAsUpFragment(new DeviceSettingFragment(),
					true, "DeviceSettingFragment");
			break;
		case R.id.search_layout:
			findDevice();
			break;
		case R.id.search_device_layout:
			hostActivity.switchHomeAsUpFragment(new DeviceSearchFragment(),
					true, "DeviceSearchFragment");
			break;
		case R.id.unbind_layout:
			disconnectDevicesDialog();
			break;
		case R.id.exit_app_layout:
			if (CoreServiceManager.getInstance(
					hostActivity.getApplicationContext()).isCoreServiceRun()) {
				// MSG_WL_CORE_SERVICE_EXIT is sent only while the core service runs. Otherwise the tap does
				// nothing.
				CoreServiceManager.getInstance(
						hostActivity.getApplicationContext()).sendMsgToService(
						SmartWatchCoreService.MSG_WL_CORE_SERVICE_EXIT);
			}
			break;
		}
	}

	private void initView() {
		mDeviceLayout.setOnClickListener(this);
		mSettingLayout.setOnClickListener(this);
		mSearchLayout.setOnClickListener(this);
		mUnbindLayout.setOnClickListener(this);
		mExitAppLayout.setOnClickListener(this);
		mSearchDeviceLayout.setOnClickListener(this);
	}

	/**
	 * 连接设备
	 */
	private void connectDevice() {
		if (!SqliteHelper.getInstance(getSherlockActivity()).hasBoundDevices()) {
			return;
		}
		Device mCurrentDevice = SqliteHelper.getInstance(
				getSherlockActivity()).getBoundDevice().get(0);
		// MSG_WL_CORE_SERVICE_REGISTER_CLIENT connects; switched to MSG_WL_CORE_DISCONNECT_DEVICE when the device is already connected
		int msgType = SmartWatchCoreService.MSG_WL_CORE_SERVICE_REGISTER_CLIENT;
		// The connection status is checked only while the service runs. Otherwise msgType stays at
		// the connect message, but the send below is skipped as well.
		if (CoreServiceManager.getInstance(getSherlockActivity())
				.isCoreServiceRun()) {
			int status = ZalvaZoVigorApi.peekInstance()
					.getConnectionStatusByAddress(mCurrentDevice.getAddress());
			// A status value of exactly 2 is the only case that turns the tap into a disconnect,
			// and any other value keeps the connect message.
			if (status == 2) {
				msgType = SmartWatchCoreService.MSG_WL_CORE_DISCONNECT_DEVICE;
				// 友盟事件统计
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("action", "disconnect device");
				MobclickAgent.onEvent(hostActivity, "device_status_click", map);
			}
		}
		if (CoreServiceManager.getInstance(hostActivity.getApplicationContext())
				.isCoreServiceRun()) {
			CoreServiceManager.getInstance(hostActivity.getApplicationContext())
					.sendMsgToService(msgType, mCurrentDevice.getAddress());
			if (msgType == SmartWatchCoreService.MSG_WL_CORE_SERVICE_REGISTER_CLIENT) {
				// The tag is read in updatedviceConnectStatus. While it is non-null, a
				// BLE_CONNECT_SUC reply pushes the stored user profile to the watch. Nothing here
				// clears it, so every later success reply does the same.
				mDeviceLayout.setTag("ConnectEvent");
				// 友盟事件统计
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("action", "connect device");
				MobclickAgent.onEvent(hostActivity, "device_status_click", map);
			}
		}
	}

	private void findDevice() {
		if (!SqliteHelper.getInstance(getSherlockActivity()).hasBoundDevices()) {
			return;
		}
		Device mCurrentDevice = SqliteHelper.getInstance(
				getSherlockActivity()).getBoundDevice().get(0);
		if (CoreServiceManager.getInstance(getSherlockActivity())
				.isCoreServiceRun()) {
			ZalvaZoSWatchBleEntity smartWatchEntity = ZalvaZoSWatchBleEntity
					.getInstance();
			// Find is sent only when the entity exists and reports this address as connected.
			// Otherwise the tap does nothing.
			if (smartWatchEntity != null
					&& smartWatchEntity
							.isConnect(mCurrentDevice.getAddress())) {
				// The true flag and a null callback are passed as they stand, so no result is
				// reported back to this page.
				smartWatchEntity.findBleDevice(mCurrentDevice.getAddress(),
						true, null);
			}
		}
	}

	/**
	 * 更新连接设备信息
	 */
	private void updateDeviceInfo() {
		boolean hasBoundDevices = SqliteHelper.getInstance(hostActivity)
				.hasBoundDevices();
		if (!hasBoundDevices) {
			mDeviceStatus.setVisibility(View.GONE);
			mDeviceName.setText(R.string.my_watch_no_device_bind_title);
		} else {
			Device bindDevice = SqliteHelper.getInstance(hostActivity)
					.getBoundDevice().get(0);
			mDeviceStatus.setVisibility(View.VISIBLE);
			// For example, a device named W1 with address AA:BB shows as "W1(AA:BB)".
			mDeviceName.setText(bindDevice.getName() + "("
					+ bindDevice.getAddress() + ")");
			// This text is a placeholder until the asynchronous reply from updateDeviceStatus
			// replaces it.
			mDeviceStatus.setText(R.string.device_disconnect);
			updateDeviceStatus();
		}
	}

	private void disconnectDevicesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
		builder.setMessage(R.string.app_ble_disconnect);
		// The negative button carries the confirm label and performs the unbind, while the
		// positive button carries the cancel label and only dismisses.
		builder.setNegativeButton(R.string.app_exit_confirm_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (SqliteHelper.getInstance(hostActivity)
								.hasBoundDevices()) {
							// Only the first bound device is deleted, and it is looked up again
							// here rather than captured when the dialog opened.
							SqliteHelper
									.getInstance(hostActivity)
									.deleteDevice(
											SqliteHelper
													.getInstance(hostActivity)
													.getBoundDevice().get(0)
													.getAddress());
							updateDeviceInfo();
							// The host is told after the local label has been refreshed, so other
							// pages can update their view of the device.
							hostActivity.notifyDeviceStatusChanged();
							Toast.makeText(hostActivity,
									R.string.unconnect_succ, Toast.LENGTH_SHORT)
									.show();
						}
						// These two config keys are removed even when no device was bound, and the
						// bottom panel is switched to its sync layout in either case.
						AppConfig.getInstance(hostActivity).removeConfig(
								"application_time_sync");
						AppConfig.getInstance(hostActivity).removeConfig(
								"remote.version");
						hostActivity.setBottomPanelShowSyncLayout();
						dialog.dismiss();
					}
				});

		builder.setPositiveButton(R.string.app_exit_confirm_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// A first Back press is consumed, and together with setCancelable(false) this
				// means only the two buttons close the dialog.
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * 更新设备状态
	 */
	private void updateDeviceStatus() {
		List<Device> devices = SqliteHelper.getInstance(hostActivity)
				.getBoundDevice();
		// The reply messenger must be registered before the queries below, or the MSG_SEND_DEVICE_CONNECT_STATUS replies
		// would not reach ServiceRecallHandler. Each call replaces the previous handler.
		CoreServiceManager.getInstance(hostActivity).setReplyMessenger(
				new Messenger(new ServiceRecallHandler()));
		// A null list sends no queries, though the reply messenger above has already been
		// replaced.
		if (devices != null) {
			for (Device device : devices) {
				// MSG_WL_CORE_SERVICE_GET_CONNECT_STATE asks the service for the connection state of one address. The answer
				// comes back asynchronously as MSG_SEND_DEVICE_CONNECT_STATUS.
				CoreServiceManager.getInstance(hostActivity).sendMsgToService(
						SmartWatchCoreService.MSG_WL_CORE_SERVICE_GET_CONNECT_STATE, device.getAddress());
			}
		}
	}

	/**
	 * 更新设备连接状态
	 * 
	 * @param status
	 */
	private void updatedviceConnectStatus(String addr,
			BleDeviceConnectStatus status) {
		// Replies come in asynchronously and may arrive after the fragment has detached, where
		// getResources would fail. In that case they are dropped.
		if (getSherlockActivity() == null) {
			return;
		}
		// The default covers any status not listed below, which shows as disconnected.
		String connectResult = getResources().getString(
				R.string.device_disconnect);
		if (status == BleDeviceConnectStatus.BLE_DISCONNECT) {
			connectResult = getResources()
					.getString(R.string.device_disconnect);
			// Battery monitoring is turned off on disconnect and turned on after a successful
			// connect. The other statuses leave it as it is.
			this.hostActivity.monitorDeviceBatteryLevel(false);
		} else if (status == BleDeviceConnectStatus.BLE_CONNECT_INTERNAL_ERR) {
			connectResult = getResources().getString(
					R.string.device_connect_fail);
		} else if (status == BleDeviceConnectStatus.BLE_CONNECT_SUC) {
			connectResult = getResources().getString(
					R.string.device_connected);
			if (mDeviceLayout.getTag() != null) {
				updateUserInfo(addr);
			}
			// 获取电量
			this.hostActivity.monitorDeviceBatteryLevel(true);
		} else if (status == BleDeviceConnectStatus.BLE_CONNECT_TIMEOUT) {
			connectResult = getResources().getString(
					R.string.device_connect_timeout);
		} else if (status == BleDeviceConnectStatus.BLE_CONNECT_CONNECTING) {
			connectResult = getResources().getString(
					R.string.device_connecting);
		}
		mDeviceStatus.setText(connectResult);
	}

	/**
	 * 更新用户信息
	 */
	private void updateUserInfo(String addr) {
		AppServerManager server = AppServerManager
				.getInstance((AppApplication) hostActivity.getApplication());
		// The profile is pushed only while the server manager reports a login in progress. When no
		// value is stored, the defaults of age 30, height 175, weight 60 and sex 0 are used.
		if (server.isLogining()) {
			AppConfig config = AppConfig.getInstance(hostActivity);
			int age = 30;
			int high = 175;
			int weight = 60;
			int sex = 0;
			String bornDate = "";
			if (!StringUtils.isEmpty(config.getConfig("user.born.date"))) {
				bornDate = config.getConfig("user.born.date");
				String[] date = bornDate.split("/");
				// Only a value with exactly three slash-separated parts is used, and its first
				// part is taken as the year. For example, a first part 25 below
				// TimeUtils.getCurrentYear() gives an age of 25.
				if (date != null && date.length == 3) {
					age = TimeUtils.getCurrentYear() - Integer.parseInt(date[0]);
				}
			}
			String value = "";
			if (!StringUtils.isEmpty(config.getConfig("user.height"))) {
				value = config.getConfig("user.height");
				// The cast truncates, so a stored height of "172.8" becomes 172. A value that is
				// not numeric throws NumberFormatException and is not caught here.
				high = (int) Float.parseFloat(value);
			}
			if (!StringUtils.isEmpty(config.getConfig("user.weight"))) {
				value = config.getConfig("user.weight");
				weight = (int) Float.parseFloat(value);
			}
			if (!StringUtils.isEmpty(config.getConfig("user.sex"))) {
				value = config.getConfig("user.sex");
				// Sex must be stored as an integer string, because a decimal such as "1.0" would
				// throw here.
				sex = Integer.parseInt(value);
			}
			ZalvaZoSWatchBleEntity spEntity = ZalvaZoSWatchBleEntity
					.getInstance();
			// The entity is used without a null check here, unlike in findDevice.
			spEntity.updateUserInfo(addr, weight, high, sex, age, null);
		}
	}

	/**
	 * This is an inner class, so each instance refers to the fragment. It is constructed in
	 * updateDeviceStatus on the calling thread's looper, which is the main thread for the onResume
	 * and dialog paths, so text updates run on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private class ServiceRecallHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only MSG_SEND_DEVICE_CONNECT_STATUS is handled. connectStatus carries the BleDeviceConnectStatus and deviceAddress the
			// device address string. Other message types are ignored.
			switch (msg.what) {
			case SmartWatchCoreService.MSG_SEND_DEVICE_CONNECT_STATUS:
				// The casts assume the service fills MessageReplyObject with a
				// BleDeviceConnectStatus and a String for this message type.
				SmartWatchCoreService.MessageReplyObject replyObject = (SmartWatchCoreService.MessageReplyObject) msg.obj;
				/** 连接结果回调 */
				BleDeviceConnectStatus status = (BleDeviceConnectStatus) replyObject.connectStatus;
				updatedviceConnectStatus((String) replyObject.deviceAddress, status);
				break;
			}
		}
	}
}
