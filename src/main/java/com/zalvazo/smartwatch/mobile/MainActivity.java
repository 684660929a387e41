/*
 * Runs the smartwatch companion app's main screen: a sliding-menu activity whose centre frame
 * swaps fragments, with a bottom panel that shows sync progress and how long ago the last sync
 * was. onCreate builds the action bar, the left menu and the first fragment, then posts
 * APP_ON_BOOT so that initApp runs 100 ms later from the message loop. initApp sets up the panel,
 * database, algorithm, upgrade checks, BLE, push and a broadcast receiver. Broadcasts and handler
 * messages reach fragments through the OnSystemNotifyListenner list or the navigation fragment, or
 * they change screen brightness. A READ_BATTERY_LEVEL message re-posts itself to poll the first
 * bound device's battery once a minute.
 */
package com.zalvazo.smartwatch.mobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleScanInterface;
import cn.zalvazo.vigor.api.core.ZalvaZoBleDefaultScanEntity;
import cn.zalvazo.vigor.api.core.ZalvaZoVigorApi;
import cn.sharesdk.framework.ShareSDK;

import com.actionbarsherlock.app.ActionBar;
import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.BrightnessTools;
import com.zalvazo.smartwatch.mobile.common.CustomFragmentOnKeyDown;
import com.zalvazo.smartwatch.mobile.common.OnSystemNotifyListenner;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager;
import com.zalvazo.smartwatch.mobile.data.mode.Device;
import com.zalvazo.smartwatch.mobile.data.mode.PushDataCentreInfo;
import com.zalvazo.smartwatch.mobile.data.mode.PushGroupMessage;
import com.zalvazo.smartwatch.mobile.data.mode.PushMessage;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.upgrade.AppUpgrade;
import com.zalvazo.smartwatch.mobile.upgrade.DeviceUpgrade;
import com.zalvazo.smartwatch.mobile.upgrade.UserDataUpgrade;
import com.zalvazo.smartwatch.mobile.view.Panel;
import com.zalvazo.smartwristband.alg.SmartWristAlg;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SlidingFragmentActivity implements ActionBar.OnNavigationListener {

	protected static final String TAG = "MainActivity";
	/**
	 * Message codes handled by mHandler; a delayed message of the same code can be cancelled with
	 * removeMessages.
	 */
	private static final int HEALTH_DATAS_TRANSFERED = 1;
	private static final int APP_ON_BOOT = 2;
	private static final int READ_BATTERY_LEVEL = 3;
	private FragmentWareHouse mFragmentWareHouse;
	private AppApplication mAppApplication;
	private Panel bottomPanel;
	public ImageView mSyncProcessBar;
	private Button mDeviceConnectButton;
	public TextView mSync_process_text;
	private TextView mSync_process_lastsync_text;
	private AnimationDrawable animationDrawable;
	public NavigateFrament mNavigateFrament;
	private CustomFragmentOnKeyDown mCustomFragmentListener;
	public static final String KEY_MESSAGE = "message";
	public static final String MESSAGE_RECEIVED_ACTION = "com.zalvazo.smartwatch.mobile.core.service.PUSH_MESSAGE_RECEIVED_ACTION";
	public static final String USER_DATAS_DOWNLOAD_ACTION = "com.zalvazo.smartwatch.mobile.USER_DATA_DOWNLOAD";
	private MessageReceiver mMessageReceiver;
	/**
	 * Listeners are notified in the order they were added. Null is rejected on add, but duplicates
	 * are not, so a listener added twice gets every callback twice. List.remove drops only the
	 * first matching entry.
	 */
	private List<OnSystemNotifyListenner> mOnDatasTransferListenners = new ArrayList<OnSystemNotifyListenner>();
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so every case below may touch views and fragments directly.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clears health data on the watch only when all three hold: a device is bound, the
			// core service is running and the BLE entity reports the first bound device as
			// connected. Otherwise the message is silently dropped.
			case HEALTH_DATAS_TRANSFERED:
				if (SqliteHelper.getInstance(getApplicationContext()).hasBoundDevices()) {
					Device device = SqliteHelper.getInstance(getApplicationContext()).getBoundDevice().get(0);
					if (CoreServiceManager.getInstance(getApplicationContext()).isCoreServiceRun()) {
						ZalvaZoSWatchBleEntity mZalvazoSWatchBleEntity = ZalvaZoSWatchBleEntity.getInstance();
						if (mZalvazoSWatchBleEntity != null && mZalvazoSWatchBleEntity.isConnect(device.getAddress())) {
							mZalvazoSWatchBleEntity.clearHealthDatas(device.getAddress(), null);
						}
					}
				}
				break;
			case APP_ON_BOOT:
				initApp();
				break;
			// Each successful request re-posts this message 60 s later, so polling continues on
			// its own. If any check fails, status is not 0, or getBatteryLevel returns false, the
			// chain stops until monitorDeviceBatteryLevel(true) starts it again.
			case READ_BATTERY_LEVEL:
				if (SqliteHelper.getInstance(getApplicationContext()).hasBoundDevices()) {
					Device device = SqliteHelper.getInstance(getApplicationContext()).getBoundDevice().get(0);
					if (CoreServiceManager.getInstance(getApplicationContext()).isCoreServiceRun()) {
						ZalvaZoSWatchBleEntity mZalvazoSWatchBleEntity = ZalvaZoSWatchBleEntity.getInstance();
						if (mZalvazoSWatchBleEntity != null && mZalvazoSWatchBleEntity.isConnect(device.getAddress())
								&& mZalvazoSWatchBleEntity.getStatus() == 0) {
							boolean ret = mZalvazoSWatchBleEntity.getBatteryLevel(device.getAddress(), null);
							if (ret) {
								mHandler.sendEmptyMessageDelayed(READ_BATTERY_LEVEL, 60 * 1000);
							}
						}
					}
				}
				break;
			}

		};
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main_slidemenu_layout);
		ShareSDK.initSDK(this);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(getApplicationContext());
		mAppApplication = (AppApplication) getApplication();
		initDatas();
		initActionBar();
		initSlidMenu();

		// The health manager fragment is the first content shown, placed before the boot work
		// runs.
		changeMainFramentContent(mFragmentWareHouse.getHealthManagerFragment());
		// Defers initApp to a later message so onCreate can return first. The views that initPanel
		// looks up already exist here because setContentView ran above.
		mHandler.sendEmptyMessageDelayed(APP_ON_BOOT, 100);
	}

	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any queued battery poll so the handler does not run against a destroyed activity,
		// then releases the receiver that initApp registered.
		mHandler.removeCallbacksAndMessages(null);
		unregisterPushMessageReceiver();
	}

	/**
	 * Order matters: initPanel must run first because it assigns the panel views that
	 * showLastSyncTime and the scan callbacks write to. The battery monitor is started last; its
	 * first read happens 10 s later.
	 */
	private void initApp() {
		initPanel();
		initDb();
		initAlg();
		checkUpgrade();
		initBle();
		initBaiDuPush();
		registerPushMessageReceiver();
		updateDeviceInfo();

		monitorDeviceBatteryLevel(true);
	}

	private void initAlg() {
		// Called only for its side effect of creating the algorithm singleton with the application
		// context; the returned instance is not kept.
		SmartWristAlg.getInstance(getApplicationContext());
	}

	/**
	 * Without BLE hardware the core service manager is never created; the user only sees a toast.
	 */
	private void initBle() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(getApplicationContext(), R.string.ble_no_support, Toast.LENGTH_SHORT).show();
		} else {
			CoreServiceManager.getInstance(getApplicationContext());
		}
	}

	/**
	 * Push starts only for a logged-in user, using the API key read from the app's metadata entry
	 * "baidu_push_api_key".
	 */
	private void initBaiDuPush() {
		if (AppServerManager.getInstance((AppApplication) getApplication()).isLogining()) {
			PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY,
					AppUtils.getMetaValue(getApplicationContext(), "baidu_push_api_key"));
		}
	}

	private void initDatas() {
		mFragmentWareHouse = FragmentWareHouse.getInstance(getApplicationContext());

	}

	private void initSlidMenu() {
		SlidingMenu sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);// 设置左滑菜单，LEFT表示左菜单
		setBehindContentView(R.layout.left_slidemenu_layout);
		sm.setSlidingEnabled(true);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		getSupportActionBar().setHomeButtonEnabled(true);

		mNavigateFrament = new NavigateFrament();
		// The same NavigateFrament instance is kept in mNavigateFrament, and the receiver later
		// uses it to update the battery level and start a data sync. It therefore exists from
		// onCreate onward.
		getSupportFragmentManager().beginTransaction().replace(R.id.left_view_frame, mNavigateFrament).commit();

		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setBehindScrollScale(0.4f);
		sm.setFadeDegree(0.35f);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			public void onOpen() {
			}
		});

	}

	private void initActionBar() {
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setLogo(R.drawable.ic_menu);
	}

	/**
	 * Uploads the first bound device's config only when AppUtils.getNetworkType returns 1 and a
	 * device is bound; otherwise it does nothing.
	 */
	private void updateDeviceInfo() {
		if (AppUtils.getNetworkType(getApplicationContext()) == 1) {
			if (SqliteHelper.getInstance(getApplicationContext()).hasBoundDevices()) {
				Device device = SqliteHelper.getInstance(getApplicationContext()).getBoundDevice().get(0);
				DeviceUpgrade.getInstance(getApplicationContext()).uploadConfigDatas(device.getName(),
						device.getAddress());
			}
		}
	}

	public void setActionBarTitle(int resId) {
		getSupportActionBar().setTitle(resId);
	}

	public void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	@SuppressLint("NewApi")
	public void setBottomPanelVisibility(int isShow) {
		bottomPanel.setVisibility(isShow);
	}

	/**
	 * Starting requires animationDrawable, which is only assigned in initPanel. Stopping is
	 * null-guarded and also rewinds to frame 0, so the idle icon always shows the first frame.
	 */
	public void showSyncProcessBar(boolean isSync) {
		if (isSync) {
			animationDrawable.start();
		} else {
			if (animationDrawable != null) {
				animationDrawable.stop();
				animationDrawable.selectDrawable(0);
			}

		}
	}

	/**
	 * Shows the first bound device's name, or the no-device text. It then makes the sync icon
	 * tappable again and refreshes the last-sync line. The scan callbacks rely on this to restore
	 * the panel after a device is found.
	 */
	public void setBottomPanelShowSyncLayout() {
		SqliteHelper sqliteHelper = SqliteHelper.getInstance(getApplicationContext());
		if (sqliteHelper.hasBoundDevices()) {
			mSync_process_text.setText(sqliteHelper.getBoundDevice().get(0).getName());
		} else {
			mSync_process_text.setText(R.string.no_device_connnect);
		}
		mSyncProcessBar.setClickable(true);
		showLastSyncTime();
	}

	/**
	 * Example: progress 42 gives the text "42%", with "42" bold and 1.4 times larger and the
	 * percent sign plain.
	 */
	public void updateTransferProcess(int progress) {
		combineProcessString(progress + "", "%", mSync_process_text);
	}

	/**
	 * The config value is a millisecond timestamp stored as text and must parse as a decimal long;
	 * Long.parseLong throws on anything else. Elapsed minutes use integer division. Example: 150
	 * minutes is at least 60 and under 1440, so it shows 150/60 = 2 with the hour suffix. 3000
	 * minutes shows 3000/60/24 = 2 with the day suffix. One minute or less shows the "just now"
	 * text with no suffix.
	 */
	private void showLastSyncTime() {
		AppConfig appConfig = AppConfig.getInstance(this);
		if (StringUtils.isEmpty(appConfig.getConfig("application_time_sync"))) {
			mSync_process_lastsync_text.setText(R.string.last_sync_note_no);
		} else {
			long curTime = System.currentTimeMillis();
			long syncTime = Long.parseLong(appConfig.getConfig("application_time_sync"));
			long minute = (curTime - syncTime) / 1000 / 60;
			String showminute = "", syncSuffixString = "";
			if (minute <= 1) {
				showminute = getResources().getString(R.string.last_sync_note_just);
				syncSuffixString = "";
			} else if (minute < 60) {
				showminute = String.valueOf(minute);
				syncSuffixString = getResources().getString(R.string.last_sync_note_fen);
			} else if (minute < 24 * 60) {
				showminute = String.valueOf(minute / 60);
				syncSuffixString = getResources().getString(R.string.last_sync_note_shi);
			} else {
				showminute = String.valueOf(minute / 60 / 24);
				syncSuffixString = getResources().getString(R.string.last_sync_note_day);
			}
			combineLastSyncString(getResources().getString(R.string.last_sync_note), showminute, syncSuffixString,
					mSync_process_lastsync_text);
			// Listeners are told of a device status change only when a sync time exists; the empty
			// case returns without notifying.
			notifyDeviceStatusChanged();
		}
	}

	/**
	 * The parameter named suffix is actually the middle part. Bold and 1.2 times size cover
	 * exactly that range. Example: prefix length 10 and middle "2" span characters 10 to 11,
	 * leaving resStr plain.
	 */
	private void combineLastSyncString(String prefix, String suffix, String resStr, TextView textView) {
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(prefix + suffix + resStr);
		StyleSpan bss = new StyleSpan(Typeface.BOLD);
		stringBuilder.setSpan(bss, prefix.length(), prefix.length() + suffix.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		stringBuilder.setSpan(new RelativeSizeSpan(1.2f), prefix.length(), prefix.length() + suffix.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView.setText(stringBuilder);
	}

	/**
	 * Only the number part, from 0 to number.length(), is styled; the trailing dot string stays
	 * normal.
	 */
	private void combineProcessString(String number, String dot, TextView textView) {
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(number + dot);
		StyleSpan bss = new StyleSpan(Typeface.BOLD);
		stringBuilder.setSpan(bss, 0, number.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		stringBuilder.setSpan(new RelativeSizeSpan(1.4f), 0, number.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView.setText(stringBuilder);
	}

	public Panel getBottomPanel() {
		return bottomPanel;
	}

	private void initPanel() {
		bottomPanel = (Panel) findViewById(R.id.bottomPanel);
		mSyncProcessBar = (ImageView) findViewById(R.id.sync_process_bar);
		mDeviceConnectButton = (Button) findViewById(R.id.misfit_connect);
		mSync_process_text = (TextView) findViewById(R.id.sync_process_text);
		mSync_process_lastsync_text = (TextView) findViewById(R.id.sync_process_lastsync_text);
		mSyncProcessBar.setImageResource(R.drawable.sync_process_anim);
		// The drawable is read back after setImageResource, so the cast depends on
		// sync_process_anim being an animation-list. Stopping it leaves the icon idle until a scan
		// or sync starts it.
		animationDrawable = (AnimationDrawable) mSyncProcessBar.getDrawable();
		animationDrawable.stop();
		setBottomPanelShowSyncLayout();
		mSyncProcessBar.setOnClickListener(new android.view.View.OnClickListener() {

			// Tapping scans only when the BLE service is running and no device is bound yet. With
			// a bound device the tap does nothing. Clickability is turned off before scanning so a
			// second tap cannot start another scan; the found and timeout callbacks turn it back
			// on.
			public void onClick(View v) {
				if (ZalvaZoVigorApi.peekInstance() == null
						|| !ZalvaZoVigorApi.peekInstance().isBluetoothLeServiceRunning()) {
					Toast.makeText(getApplicationContext(), R.string.ble_no_support, Toast.LENGTH_SHORT).show();
				} else {
					if (!SqliteHelper.getInstance(getApplicationContext()).hasBoundDevices()) {
						mSync_process_text.setText(R.string.ble_scaning);
						mSyncProcessBar.setClickable(false);
						scanSmartWatchDevice();
					}
				}
			}
		});
	}

	private void initDb() {
		SqliteHelper sqliteHelper = SqliteHelper.getInstance(this);
		sqliteHelper.filterDb();
	}

	/**
	 * The scan is started only when both the core service and the BLE service report running; if
	 * either check fails, nothing is started and no callback will arrive.
	 */
	private void scanSmartWatchDevice() {
		ZalvaZoVigorApi mZalvazoSWatchBleApi = ZalvaZoVigorApi.peekInstance();
		if (CoreServiceManager.getInstance(getApplicationContext()).isCoreServiceRun()
				&& mZalvazoSWatchBleApi.isBluetoothLeServiceRunning()) {
			showSyncProcessBar(true);
			ZalvaZoBleDefaultScanEntity defaultScanEntity = new ZalvaZoBleDefaultScanEntity(getApplicationContext(),
					new ZalvaZoBleScanInterface() {

						@Override
						public void bleDeviceScaned(final String deviceName, String deviceAddress, int rssi,
								byte[] scanRecord) {
							// This runs on the scanner's callback thread: the first device
							// reported is stored and its config uploaded there. All view work is
							// then posted with runOnUiThread, because views may only be changed on
							// the main thread.
							SqliteHelper.getInstance(getApplicationContext()).insertDevice(deviceName, deviceAddress,
									10);
							DeviceUpgrade.getInstance(getApplicationContext()).uploadConfigDatas(deviceName,
									deviceAddress);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showSyncProcessBar(false);
									notifyDeviceStatusChanged();
									Toast.makeText(
											getApplicationContext(),
											getResources().getString(R.string.ble_find_device) + deviceName,
											Toast.LENGTH_SHORT).show();
									setBottomPanelShowSyncLayout();
								}

							});
						}

						@Override
						public void bleDeviceScanTimeOut() {
							// On timeout the animation stops, a timeout message replaces the
							// scanning text, and the icon becomes tappable again so the user can
							// retry.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showSyncProcessBar(false);
									mSync_process_text.setText(R.string.ble_scan_timeout);
									mSyncProcessBar.setClickable(true);
								}

							});
						}
					});
			defaultScanEntity.setScanTimeOutTime(10);
			// The proxy must be installed before StartScanLe so that scan results and the timeout
			// reach the callbacks defined above.
			mZalvazoSWatchBleApi.setZalvaZoBleScanProxy(defaultScanEntity);
			mZalvazoSWatchBleApi.StartScanLe();
		}

	}

	private void checkUpgrade() {
		AppUpgrade appUpgrade = AppUpgrade.getInstance(MainActivity.this);
		appUpgrade.versionCheckOnBoot();
		UserDataUpgrade userDataUpgrade = UserDataUpgrade.getInstance(getApplicationContext());
		userDataUpgrade.syncUserDatas();
	}

	/**
	 * Replaces the centre content without adding to the back stack, so Back does not return to the
	 * previous fragment. commitAllowingStateLoss lets the swap go through even after the
	 * activity's state has been saved.
	 */
	public void changeMainFramentContent(Fragment targetFragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.main_content_frame, targetFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Unlike changeMainFramentContent, this adds the replacement to the back stack under
	 * stateName, so Back pops it. The slide animations apply only when isPushState is true. Plain
	 * commit() throws if called after the state is saved.
	 */
	private void addFragmentToBack(Fragment targetFragment, boolean isPushState, String stateName) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (isPushState) {
			transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.pop_push_left_in,
					R.anim.pop_push_left_out);
		}
		transaction.replace(R.id.main_content_frame, targetFragment);
		transaction.addToBackStack(stateName);
		transaction.commit();
	}

	public void popHomeAsUpFragment(Fragment fragment) {

	}

	public void switchHomeAsUpFragment(Fragment fragment, boolean isPushState, String stateName) {
		addFragmentToBack(fragment, isPushState, stateName);
	}

	/**
	 * Swaps the content first, then closes the sliding menu 50 ms later on the main thread so the
	 * menu closes over the new fragment.
	 */
	public void switchFragment(Fragment targetFragment) {
		changeMainFramentContent(targetFragment);
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				getSlidingMenu().showContent();
			}
		}, 50);
	}

	/**
	 * The fragment listener is asked first on every Back key-up; onKeyUp reaches the activity's
	 * own Back steps only when it is null or returns false.
	 */
	public void setCustomFragmentListener(CustomFragmentOnKeyDown listener) {
		this.mCustomFragmentListener = listener;
	}

	public void addOnSystemNotifyListener(OnSystemNotifyListenner onDatasTransferListenner) {
		if (onDatasTransferListenner != null) {
			mOnDatasTransferListenners.add(onDatasTransferListenner);
		}
	}

	public void removeOnSystemNotifyListener(OnSystemNotifyListenner onDatasTransferListenner) {
		mOnDatasTransferListenners.remove(onDatasTransferListenner);
	}

	/**
	 * Each notify method walks the listener list with a for-each loop. A callback must not add or
	 * remove listeners while it runs, because the ArrayList iterator would then throw
	 * ConcurrentModificationException.
	 */
	public void notifyUserLogin() {
		for (OnSystemNotifyListenner onSystemNotifyListenner : mOnDatasTransferListenners) {
			onSystemNotifyListenner.OnUserLogin();
		}
	}

	public void notifyUserLoginOut() {
		for (OnSystemNotifyListenner onSystemNotifyListenner : mOnDatasTransferListenners) {
			onSystemNotifyListenner.OnUserLoginOut();
		}
	}

	public void notifyDatasTransfered() {

		for (OnSystemNotifyListenner onSystemNotifyListenner : mOnDatasTransferListenners) {
			onSystemNotifyListenner.OnDatasTransfered();
		}

	}

	public void notifyPushNotification(boolean isVisiable, String actionType) {
		for (OnSystemNotifyListenner onSystemNotifyListenner : mOnDatasTransferListenners) {
			onSystemNotifyListenner.OnPushNotification(isVisiable, actionType);
		}
	}

	public void notifyOnRefresh() {
		for (OnSystemNotifyListenner onSystemNotifyListenner : mOnDatasTransferListenners) {
			onSystemNotifyListenner.OnRefresh();
		}
	}

	public void notifyDeviceStatusChanged() {
		for (OnSystemNotifyListenner onSystemNotifyListenner : mOnDatasTransferListenners) {
			onSystemNotifyListenner.OnDeviceStatusChanged();
		}
	}

	/**
	 * Positions 0 and 1 pick the sport and sleep review fragments. Any other position changes
	 * nothing, yet the method still returns true.
	 */
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		switch (itemPosition) {
		case 0:
			changeMainFramentContent(mFragmentWareHouse.getSportReviewFragment());
			break;
		case 1:
			changeMainFramentContent(mFragmentWareHouse.getSleepReviewFragment());
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * The dialog cannot be dismissed by Back or an outside tap. The key listener consumes the
	 * first Back press (repeat count 0), and setCancelable(false) blocks cancelling. The feedback
	 * button writes the device id and the message, joined by "##", to disk under the "_ble" tag.
	 * Any exception is printed, and the dialog still closes.
	 */
	public void syncDatasErrorDialog(final String resStr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(resStr);
		builder.setNegativeButton(R.string.app_exit_confirm_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.sync_datas_err_feedback, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				CrashHandler crashHandler = CrashHandler.getInstance();
				try {
					crashHandler.storeErrInfoToDisk(mAppApplication.getDeviceId_2() + "##" + resStr, "_ble");
				} catch (Exception e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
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
	 * Both buttons only dismiss the dialog. As with the sync error dialog, Back and outside taps
	 * cannot close it.
	 */
	private void systemBleAdapterDisabled() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ble_disabled);
		builder.setNegativeButton(R.string.ble_enabled_check, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.app_exit_confirm_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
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
	 * Back steps through three states: close the bottom panel if it is open; else open the sliding
	 * menu if it is hidden; else finish the activity. It always returns true, so onKeyUp always
	 * consumes Back once it gets here.
	 */
	private boolean exitConfirmDialog() {

		if (bottomPanel.isOpen()) {
			bottomPanel.setOpen(false, true);
		} else {
			if (!getSlidingMenu().isMenuShowing()) {
				toggle();
			} else {
				finish();
			}
		}
		return true;
	}

	/**
	 * Back is handled on key-up with repeat count 0, so holding the key does not step through
	 * several states.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// a back key handled by the fragment still goes to the default handling
			if (mCustomFragmentListener == null || !mCustomFragmentListener.onKeyDown(keyCode, event)) {
				if (exitConfirmDialog()) {
					return true;
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * High priority lets this receiver run early for ordered broadcasts. The permission argument
	 * means only senders holding Manifest.permission.JPUSH_MESSAGE are delivered. The four actions
	 * are the only ones onReceive distinguishes.
	 */
	private void registerPushMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		filter.addAction(USER_DATAS_DOWNLOAD_ACTION);
		filter.addAction("com.zalvazo.smartwatch.mobile.device.battery.level.action");
		filter.addAction("com.zalvazo.smartwatch.mobile.device.rssi.value.action");
		registerReceiver(mMessageReceiver, filter, Manifest.permission.JPUSH_MESSAGE, null);
	}

	private void unregisterPushMessageReceiver() {
		unregisterReceiver(mMessageReceiver);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reply messages whose reply user id equals the logged-in user's id return early, so
			// the user is not notified of their own replies. Every other push, including replies
			// from others, raises a visible notification with its action type.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				PushMessage pushMessage = (PushMessage) intent.getSerializableExtra(KEY_MESSAGE);
				if (pushMessage.getActionType().equals("ReplyDataCenter")) {
					PushDataCentreInfo datacentreInfo = (PushDataCentreInfo) pushMessage.getContent();
					if (AppServerManager.getInstance((AppApplication) getApplication()).isLogining()
							&& AppServerManager.getInstance((AppApplication) getApplication()).getUserId()
									.equals(datacentreInfo.getReplyUserId())) {
						return;
					}
				} else if (pushMessage.getActionType().equals("ReplyGroupMessage")) {
					PushGroupMessage groupMessage = (PushGroupMessage) pushMessage.getContent();
					if (AppServerManager.getInstance((AppApplication) getApplication()).isLogining()
							&& AppServerManager.getInstance((AppApplication) getApplication()).getUserId()
									.equals(groupMessage.getReplyUserId())) {
						return;
					}
				}
				notifyPushNotification(true, pushMessage.getActionType());
			} else if (USER_DATAS_DOWNLOAD_ACTION.equals(intent.getAction())) {
				notifyDatasTransfered();
			} else if ("com.zalvazo.smartwatch.mobile.device.battery.level.action".equals(intent.getAction())) {
				// If the battery_level extra is missing, the level shown is 0.
				mNavigateFrament.updateBatteryLevel(intent.getIntExtra("battery_level", 0));
			} else if ("com.zalvazo.smartwatch.mobile.device.rssi.value.action".equals(intent.getAction())) {
				// A missing action extra defaults to 1. A missing rssi extra defaults to the
				// current screen brightness, which adjustBrightNess then reads as a signal value.
				adjustBrightNess(intent.getIntExtra("action", 1),
						intent.getIntExtra("rssi", BrightnessTools.getScreenBrightness(MainActivity.this)));
			}
		}
	}

	/**
	 * Passing true removes any queued poll before posting a new one 10 s out, so repeated calls
	 * never run two polling chains at once. Passing false only cancels.
	 */
	public void monitorDeviceBatteryLevel(boolean isAutoRead) {
		if (isAutoRead) {
			mHandler.removeMessages(READ_BATTERY_LEVEL);
			mHandler.sendEmptyMessageDelayed(READ_BATTERY_LEVEL, 10 * 1000);
		} else {
			mHandler.removeMessages(READ_BATTERY_LEVEL);
		}
	}
	
	/**
	 * Set by any non-low reading and cleared when a low reading starts a sync; see the end of
	 * adjustBrightNess.
	 */
	private boolean mSyncFlag = false;

	/**
	 * For action 1 with the bright_switch setting on, rssi picks a preset: below 55 sets 250, 66
	 * to 75 sets 120, above 80 sets 0. All other values leave brightness unchanged.
	 */
	private void adjustBrightNess(int action, int rssi) {
		if (AppConfig.getInstance(getApplicationContext()).getConfigBoolean("bright_switch")
				&& action == 1) {
			if (rssi < 55) {
				BrightnessTools.setBrightness(MainActivity.this, 250);
			} else if (rssi > 55 && rssi <= 65) {

			} else if (rssi > 65 && rssi <= 75) {
				BrightnessTools.setBrightness(MainActivity.this, 120);
			} else if (rssi > 75 && rssi <= 80) {

			} else if (rssi > 80) {
				BrightnessTools.setBrightness(MainActivity.this, 0);
			}
		}

		// For action 2, rssi is a step command, not a signal value: 1 raises brightness by 20 and
		// 2 lowers it by 20, clamped to 0..255. Example: 245 + 20 = 265 becomes 255. Auto
		// brightness is turned off first so the manual value holds. The result is saved even for
		// other rssi values.
		if (action == 2) {
			if (BrightnessTools.isAutoBrightness(getContentResolver())) {
				BrightnessTools.stopAutoBrightness(MainActivity.this);
			}
			int systemBright = BrightnessTools.getScreenBrightness(MainActivity.this);
			if (rssi == 1) {
				systemBright = systemBright + 20;
				if (systemBright > 255) {
					systemBright = 255;
				}
				BrightnessTools.setBrightness(MainActivity.this, systemBright);
			} else if (rssi == 2) {
				systemBright = systemBright - 20;
				if (systemBright < 0) {
					systemBright = 0;
				}
				BrightnessTools.setBrightness(MainActivity.this, systemBright);
			}
			BrightnessTools.saveBrightness(getContentResolver(), systemBright);
		}
		// Action 2 only adjusts brightness, so it must return before the sync check below.
		if (action == 2) {
			return;
		}
		// For any action other than 2, whether or not bright_switch is on, a reading of 48 or less
		// starts a user data sync only when the previous reading set the flag. Trace: 60 sets the
		// flag; 40 syncs and clears it; another 40 only sets the flag; the next 40 syncs again.
		if (rssi <= 48 && mSyncFlag) {
			mSyncFlag = false;
			mNavigateFrament.syncUserDatas();
		}else {
			mSyncFlag = true;
		}
	}
}
