/*
 * Drives the main screen's navigation panel: it shows the user's name and head icon, the bound
 * watch's status, last sync time and battery level, and sends radio-button picks to fragments that
 * MainActivity switches in. Tapping the sync icon starts a BLE read of all health data from the
 * first bound device. The read callbacks arrive off the UI thread and are posted back with
 * runOnUiThread to update the status text and the animated sync icon. Push notifications mark a
 * tab by redrawing its left icon with a badge, tracked in the button's tag and, for three tabs, in
 * AppConfig flags that initPushViews reads back. After a successful read that returned data, a
 * delayed handler message clears the data on the watch.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState;
import cn.zalvazo.vigor.api.core.ZalvaZoVigorApi;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager;
import com.zalvazo.smartwatch.mobile.data.mode.Device;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.view.MarqueeText;
import com.zalvazo.smartwatch.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.alg.SmartWristAlg;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 
 * <b> 功能描述</b>APP导航栏主显示模块 
 *
 */
public class NavigateFrament extends OriginalFragment implements RadioGroup.OnCheckedChangeListener,
View.OnClickListener {

	
	/**
	 * Looked up and wired in onActivityCreated rather than onCreateView, so it stays null until
	 * the activity has been created.
	 */
	private RadioGroup mNavRadiogroup;
	private RoundedImageView mIconImage;
	/**
	 * Shows the user name while logged in, when it is disabled, or the login label otherwise.
	 */
	private MarqueeText mLoginButton;
	private TextView mStatusTv;
	private TextView mDeviceBatteryLevel;
	/**
	 * Sync icon whose drawable is cast to AnimationDrawable in onCreateView, and which
	 * updateDeviceStatusTv hides when no device is bound.
	 */
	private ImageView mSyncButton;
	
	/**
	 * Root of the inflated layout; showBadgeView and onActivityCreated find their child views
	 * through it, so it must be set before either runs.
	 */
	private View view;
	/**
	 * Set in onActivityCreated; every goto method asks it for the target fragment.
	 */
	private FragmentWareHouse mFragmentWareHouse;
	/**
	 * Frame animation of the sync icon; it runs while a sync is in progress and is stopped and
	 * reset to its first frame otherwise.
	 */
	private AnimationDrawable mAnimationDrawable;

	/**
	 * Handler message posted 2000 ms after a successful read with data, telling mHandler to clear
	 * the health data on the watch.
	 */
	private static final int HEALTH_DATAS_TRANSFERED = 1;
	/**
	 * Last battery percentage passed to updateBatteryLevel; 0 or below hides the battery label.
	 */
	private int mBatteryLevel = 0;
	
	/**
	 * Tab codes passed to showBadgeView; only DATA_CENTRE, CIRCLE and MESSAGE also store their
	 * badge flag in AppConfig.
	 */
	public static final int NAVIGATION_HEALTH = 0;
	public static final int NAVIGATION_DATA_CENTRE = 1;
	public static final int NAVIGATION_FREIENDS = 2;
	public static final int NAVIGATION_CIRCLE = 3;
	public static final int NAVIGATION_WATCH = 4;
	public static final int NAVIGATION_MESSAGE = 5;
	public static final int NAVIGATION_DEVICE = 6;
	public static final int NAVIGATION_SETTING = 7;
	public static final int NAVIGATION_RACE = 8;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.navigate, null);
        
        // These views are used by displayUserInfo and initPushViews further down, so they must be
        // found before those calls.
        mIconImage = (RoundedImageView) view.findViewById(R.id.nav_user_image);
        mLoginButton = (MarqueeText) view.findViewById(R.id.nav_login);
        mStatusTv = (TextView) view.findViewById(R.id.nav_status);
        mSyncButton = (ImageView) view.findViewById(R.id.sync_button);
        mDeviceBatteryLevel = (TextView) view.findViewById(R.id.device_battery_level);
        
        PullToRefreshScrollView navigateScrollView = (PullToRefreshScrollView) view.findViewById(R.id.navigate_scrollView);
        //隐藏下拉刷新控件，但需要此scrollview响应滑动处理
        navigateScrollView.hideAllLoadingViews();
        // Taps on the login text, the head icon and the sync icon all go to onClick.
        mLoginButton.setOnClickListener(this);
        mIconImage.setOnClickListener(this);
        mSyncButton.setOnClickListener(this);
        
        displayUserInfo();
        
        // The cast needs sync_button's drawable to be an AnimationDrawable; stopping it leaves the
        // icon idle until a sync starts.
        mAnimationDrawable = (AnimationDrawable) mSyncButton.getDrawable();
        mAnimationDrawable.stop();
        
        // Redraws badges from the stored AppConfig flags, so unread marks still appear when the
        // view is recreated.
        initPushViews();
        
		return view;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mNavRadiogroup = (RadioGroup) view.findViewById(R.id.nav_radiogroup);
		
		mNavRadiogroup.setOnCheckedChangeListener(this);
		
		mFragmentWareHouse = FragmentWareHouse.getInstance(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		//显示设备连接状态
		updateDeviceStatusTv();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.nav_user_image :
				// Opens the login screen only when no user is logged in, with StartMode 2 and
				// request code 1000; onActivityResult uses that code to refresh the user display.
				AppServerManager appServerManager = AppServerManager.getInstance((AppApplication) hostActivity.getApplication());
				
				if(!appServerManager.isLogining())
				{
					Intent intent = new Intent(hostActivity,UserLoginActivity.class);
					intent.putExtra("StartMode", 2);
					
					startActivityForResult(intent,1000);
				}
				break;
				
			case R.id.sync_button :
				//同步健康数据
				if(ZalvaZoSWatchBleEntity.getInstance().getStatus() == 0)
					syncHealthDatas();
			break;
		}
		
	}

	@Override
	public void OnDeviceStatusChanged() {
		super.OnDeviceStatusChanged();
		
		// Called when the device status changes, so the status line, sync icon and battery label
		// are rebuilt at once.
		updateDeviceStatusTv();
	}

	
	@Override
	public void OnPushNotification(boolean show, String actionType) {
		super.OnPushNotification(show, actionType);
		
		// actionType must not be null. ReplyDataCenter marks the data centre tab,
		// ReplyGroupMessage the circle tab, and SOS or Invite the message tab; any other type
		// changes nothing.
		if(actionType.equals("ReplyDataCenter"))
		{
			//showPushIcon
			showBadgeView(NAVIGATION_DATA_CENTRE,show);
		}else if(actionType.equals("ReplyGroupMessage"))
		{
			showBadgeView(NAVIGATION_CIRCLE,show);
		}else if(actionType.equals("SOS") ||
				actionType.equals("Invite"))
		{
			//邀请或求助
			showBadgeView(NAVIGATION_MESSAGE,show);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// rb_devices has no case here, so checking it falls through to default and switches
		// nothing.
		switch(checkedId){
			case R.id.rb_main:
				gotoHealthManagerFragment();
				break;
			case R.id.rb_data_core:
				gotoDataCoreFragment();
				break;
			case R.id.rb_friends:
				gotoFriendsFragment();
				break;
			case R.id.rb_social_circle:
				gotoSocialsFragment();
				break;
			case R.id.rb_race:
				gotoRaceFragment();
				break;
			case R.id.rb_my_watch:
				gotoMyApplayFragment();
				break;
			case R.id.rb_message:
				gotoMessageFragment();
				break;
			case R.id.rb_setting:
				gotoSettingFragment();
				break;
			default:
				break;
		}
	}

	
	/**
	 * 初始化推送图标
	 */
	private void initPushViews()
	{
		// Each stored flag that is true redraws that tab with a badge; false flags are left alone
		// because the layout icons start without one.
		AppConfig appConfig = AppConfig.getInstance(hostActivity);
		
		//数据中心
		if(appConfig.getConfigBoolean("push_data_center"))
		{
			showBadgeView(NAVIGATION_DATA_CENTRE,true);
		}
		
		if(appConfig.getConfigBoolean("push_group_message"))
		{
			showBadgeView(NAVIGATION_CIRCLE,true);
		}
		
		if(appConfig.getConfigBoolean("push_message"))
		{
			showBadgeView(NAVIGATION_MESSAGE,true);
		}
	}
	
	public void showSyncProcessBar(boolean flag)
	{
		// Starting uses mAnimationDrawable as set in onCreateView; only the stop path checks it
		// for null.
		if(flag)
		{
			mAnimationDrawable.start();
		}else
		{
			if(mAnimationDrawable != null)
			{
				mAnimationDrawable.stop();
				// Going back to frame 0 makes the idle icon always show the same first frame
				// instead of wherever the animation stopped.
				mAnimationDrawable.selectDrawable(0);
			}
		}
	}
	
	/**
	 * Public entry for the same sync that the sync icon tap starts, with the same status-0 check.
	 */
	public void syncUserDatas()
	{
		//同步健康数据
		if(ZalvaZoSWatchBleEntity.getInstance().getStatus() == 0)
			syncHealthDatas();
	}
	
	/**
	 * Notfiy the types of messages being displayed
	 * @param type the type messages
	 * @param show show it or dismiss it
	 */
	
	private void showBadgeView(int type, boolean show) {
		RadioButton rb = null;
		int drawableId = 0;
		switch (type) {
			case NAVIGATION_HEALTH :
				rb = (RadioButton) view.findViewById(R.id.rb_main);
				drawableId = R.drawable.ic_health;
				break;
			case NAVIGATION_DATA_CENTRE : //数据中心
				rb = (RadioButton) view.findViewById(R.id.rb_data_core);
				drawableId = R.drawable.ic_data_core;
				// Keeping the flag in AppConfig lets initPushViews restore this badge the next
				// time the view is created.
				AppConfig.getInstance(hostActivity).setConfigBoolean("push_data_center", show);
				break;
			case NAVIGATION_FREIENDS :
				rb = (RadioButton) view.findViewById(R.id.rb_friends);
				drawableId = R.drawable.ic_friends;
				break;
			case NAVIGATION_CIRCLE : //社交圈
				rb = (RadioButton) view.findViewById(R.id.rb_social_circle);
				drawableId = R.drawable.ic_circle;	
				AppConfig.getInstance(hostActivity).setConfigBoolean("push_group_message", show);
				break;
			case NAVIGATION_WATCH :
				rb = (RadioButton) view.findViewById(R.id.rb_my_watch);
				drawableId = R.drawable.ic_watch;
				break;
			case NAVIGATION_MESSAGE :
				rb = (RadioButton) view.findViewById(R.id.rb_message);
				drawableId = R.drawable.ic_message;
				AppConfig.getInstance(hostActivity).setConfigBoolean("push_message", show);
				break;
			case NAVIGATION_DEVICE :
				rb = (RadioButton) view.findViewById(R.id.rb_devices);
				drawableId = R.drawable.ic_device_con;
				break;
			case NAVIGATION_SETTING :
				rb = (RadioButton) view.findViewById(R.id.rb_setting);
				drawableId = R.drawable.ic_setting;
				break;
			case NAVIGATION_RACE :
				rb = (RadioButton) view.findViewById(R.id.rb_race);
				drawableId = R.drawable.ic_race;
				break;
				
		}
		// The tag check stops a badge from being drawn twice. For example, showing the circle
		// badge twice composes the bitmap only once, and hiding it when no badge is shown does
		// nothing.
		Drawable d = null;
		if(show && !isRadioButtonShowBadge(rb))
		{
			d = new BitmapDrawable(BitmapCompound(drawableId));
			setRadioButtonShowBadgeFlag(show,rb);
			
			// Reuses the bounds of the current left compound drawable so the swapped icon keeps
			// the same size and position; the button must already have a left drawable.
			Rect r = rb.getCompoundDrawables()[0].getBounds();
	
			d.setBounds(r);
			rb.setCompoundDrawables(d, null, null, null);
		}
	
		if(!show && isRadioButtonShowBadge(rb))
		{
			// Hiding puts back the plain resource icon, sized to the same bounds as the badged
			// one.
			d= hostActivity.getResources().getDrawable(drawableId);
			setRadioButtonShowBadgeFlag(show,rb);
			Rect r = rb.getCompoundDrawables()[0].getBounds();
			
			d.setBounds(r);
			rb.setCompoundDrawables(d, null, null, null);
		}
	}
	
	/**
	 * A null tag, meaning no badge was ever set, counts as no badge.
	 */
	private boolean isRadioButtonShowBadge(RadioButton rb)
	{
		boolean ret = false;
		
		Boolean hasShow = (Boolean) rb.getTag();
		
		if(hasShow !=null && hasShow)
		{
			ret = true;
		}
		
		return ret;
	}
	
	private void setRadioButtonShowBadgeFlag(boolean flag,RadioButton rb)
	{
		rb.setTag(flag);
	}
	
	public void displayUserInfo()
	{
		AppServerManager appServerManager = AppServerManager.getInstance((AppApplication) hostActivity.getApplication());
		
		// Logged in: shows the stored name, or empty text if there is none, and loads the stored
		// head icon URL, falling back to the default icon.
		if(appServerManager.isLogining())
		{
			//change user info display
			mLoginButton.setEnabled(false);
			
			String name = AppConfig.getInstance(hostActivity).getConfig("user.name");
			String icon = AppConfig.getInstance(hostActivity).getConfig("user.headicon");
			
			if(StringUtils.isEmpty(name)){
				mLoginButton.setText("");
			}else
				mLoginButton.setText(name);
			
			if (!StringUtils.isEmpty(icon)) {
				// Fade-in is turned off before the 128x128 load so the head icon appears without
				// animation.
				ImageCacheLoader.getInstance(hostActivity).setImageFadeIn(false);
				ImageCacheLoader.getInstance(hostActivity).loadImage(icon, mIconImage, 128, 128);
			}else {
				mIconImage.setImageResource(R.drawable.default_headicon);
			}
			
		}else
		{
			mLoginButton.setText(R.string.login);
			
			//click the icon to login
			mLoginButton.setEnabled(true);
			
			mIconImage.setImageResource(R.drawable.default_headicon);
		}
	}
	
	/**
	 * 
	 * 
	 * @Title: gotoMainFragment 
	 * @Description: 跳转到日常运动模块
	 */
	private void gotoMainFragment()
	{
		// Picks the target by the action bar's selected navigation index: 0 shows the sport
		// review, any other index the sleep review.
		Activity hostActivity = getActivity();
		if (hostActivity != null && hostActivity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) hostActivity;
			int index = mainActivity.getSupportActionBar().getSelectedNavigationIndex();
			if (index == 0)
				mainActivity.switchFragment(mFragmentWareHouse.getSportReviewFragment());
			else
				mainActivity.switchFragment(mFragmentWareHouse.getSleepReviewFragment());

		}
	}
	
	/**
	 * Each goto method does nothing unless the current activity is a MainActivity, which then
	 * swaps in the fragment kept by mFragmentWareHouse.
	 */
	private void gotoHealthManagerFragment()
	{
		Activity hostActivity = getActivity();
		if (hostActivity != null && hostActivity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) hostActivity;
			
			mainActivity.switchFragment(mFragmentWareHouse.getHealthManagerFragment());
			
		}
	}
	
	private void gotoDataCoreFragment()
	{
		Activity hostActivity = getActivity();
		if (hostActivity != null && hostActivity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) hostActivity;
			mainActivity.switchFragment(mFragmentWareHouse.getDataCentreFragment());
		}
	}

	private void gotoSportTargetFragment()
	{
		Activity hostActivity = getActivity();
		if (hostActivity != null && hostActivity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) hostActivity;
			mainActivity.switchFragment(mFragmentWareHouse.getSportGoalFragment());
		}
	}
	
	private void gotoTendencyFragment()
	{
		Activity hostActivity = getActivity();
		if (hostActivity != null && hostActivity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) hostActivity;
			mainActivity.switchFragment(mFragmentWareHouse.getTrendFragment());
		}
	}
	
	private void gotoMyApplayFragment()
	{
		Activity hostActivity = getActivity();
		if (hostActivity != null && hostActivity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) hostActivity;
			
			mainActivity.switchFragment(mFragmentWareHouse.getMyApplicationFragment());
		}
	}
	

	private void gotoSettingFragment(){
		Activity hostActivity = getActivity();
		if (hostActivity != null && hostActivity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) hostActivity;
			
			mainActivity.switchFragment(mFragmentWareHouse.getSettingsFragment());
		}
	}
	
	/**
	 * goto friends center fragment
	 */
	private void gotoFriendsFragment()
	{
		Activity hostActivity = getActivity();
		if (hostActivity != null && hostActivity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) hostActivity;
			
			mainActivity.switchFragment(mFragmentWareHouse.getFriendsFragment());
		}
	}
	
	/**
	 * goto social fragment
	 */
	private void gotoSocialsFragment()
	{
		Activity hostActivity = getActivity();
		if (hostActivity != null && hostActivity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) hostActivity;
			
			mainActivity.switchFragment(mFragmentWareHouse.getSocialsFragment());
		}
	}
	
	
	private void gotoRaceFragment()
	{
		Activity hoActivity = getActivity();
		if (hoActivity != null && 
			hoActivity instanceof MainActivity) {
			
			hostActivity.switchFragment(mFragmentWareHouse.getRaceFragment());
		}
	}
	
	/**
	 * goto message fragment
	 */
	private void gotoMessageFragment()
	{
		Activity hostActivity = getActivity();
		if (hostActivity != null && hostActivity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) hostActivity;
			
			mainActivity.switchFragment(mFragmentWareHouse.getMessageFragment());
		}
	}
	
	/**
	 * 在图标右上角绘制角标
	 * @param id 图标资源id
	 * @return 带角标的图标
	 */
	public Bitmap BitmapCompound(int id){
		// Canvas needs a mutable bitmap, so the decoded icon is copied as mutable ARGB_8888 before
		// the badge is drawn on it.
		Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), id).copy(Bitmap.Config.ARGB_8888, true);

		Bitmap bitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_badge);

		if (!bitmap1.isMutable()) {  
			bitmap1  = bitmap1.copy(Bitmap.Config.ARGB_8888, true);
		}

		Paint paint = new Paint();
		
		Canvas canvas = new Canvas(bitmap1);
		// The badge goes in the top-right corner: x is the icon width minus the badge width, y is
		// 0. A 96 px icon with a 24 px badge puts it at x 72.
		canvas.drawBitmap(bitmap2, bitmap1.getWidth()-bitmap2.getWidth(), 0, paint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return bitmap1;
	}
	
	public void updateDeviceStatusTv()
	{
		// With no bound device, the status line says so and the sync icon is hidden; otherwise the
		// icon, last sync time and battery label are all refreshed.
		if(!SqliteHelper.getInstance(hostActivity).hasBoundDevices())
		{
			mStatusTv.setText(R.string.navigation_device_status_no_device);
			mSyncButton.setVisibility(View.GONE);
		}else
		{
			// The animation is reset only when the icon becomes visible again, so a resume during
			// a running sync does not stop its animation.
			if(mSyncButton.getVisibility() != View.VISIBLE)
			{
				mSyncButton.setVisibility(View.VISIBLE);
				showSyncProcessBar(false);
			}
			
			showLastSyncTime();
			
			if(mBatteryLevel > 0)
			{
				mDeviceBatteryLevel.setVisibility(View.VISIBLE);
				mDeviceBatteryLevel.setText(hostActivity.getResources().getString(R.string.navigate_device_battery_level) + ":"
			+ mBatteryLevel + "%");
			}else
			{
				mDeviceBatteryLevel.setVisibility(View.GONE);
			}
		}
	}
	
	public void updateBatteryLevel(int level)
	{
		mBatteryLevel = level;
		
		if(mBatteryLevel > 0)
		{
			mDeviceBatteryLevel.setVisibility(View.VISIBLE);
			mDeviceBatteryLevel.setText(hostActivity.getResources().getString(R.string.navigate_device_battery_level) + ":"
					+ mBatteryLevel + "%");
		}else
		{
			mDeviceBatteryLevel.setVisibility(View.GONE);
		}
	}

	public void updateTransferProcess(int process)
	{
		// Builds text such as the sync-going label followed by " 45%", with the prefix in bold and
		// the "%" enlarged by combineProcessString.
		combineProcessString(hostActivity.getString(R.string.sync_going) +
				" " + String.valueOf(process), "%",mStatusTv);
	}
	
	private void showLastSyncTime() {
		
		AppConfig appConfig = AppConfig.getInstance(hostActivity);
		// if there is no sync log
		if (StringUtils.isEmpty(appConfig.getConfig("application_time_sync"))) {
			mStatusTv.setText(R.string.last_sync_note_no);
			
		} else {
			String showStr = ""; // the string to be showed in activity's layout
			String unitStr = ""; // the string to be followed time value
			String spanStr = getResources().getString(R.string.last_sync_note); // the string to be appeared in front of time

			long nowTime = System.currentTimeMillis();

			long lastTime = Long.parseLong(appConfig.getConfig("application_time_sync"));
			// Elapsed minutes, using integer division. For example, 150 minutes shows 2 hours,
			// 3000 minutes shows 2 days (3000/60/24), and anything up to 1 minute, including a
			// negative gap, shows "just now".
			long differTime = (nowTime - lastTime) / 1000 / 60; // minute

			if (differTime <= 1) {
				showStr = getResources().getString(R.string.last_sync_note_just); // just now
				unitStr = "";
			} else if (differTime < 60) {
				showStr = String.valueOf(differTime);
				unitStr = getResources().getString(R.string.last_sync_note_fen); // minute ago
			} else if (differTime < 1440) {
				showStr = String.valueOf(differTime / 60);
				unitStr = getResources().getString(R.string.last_sync_note_shi); // hour ago
			} else {
				int day = (int) (differTime / 60 / 24);
				showStr = String.valueOf(day);
				unitStr = getResources().getString(R.string.last_sync_note_day); // day ago
			}
			combineLastSyncString(spanStr, showStr, unitStr, mStatusTv);
		}
	}
	
	/**
	 * 拼接上次同步时间文本，时间值加粗并放大显示
	 */
	private void combineLastSyncString(String str1, String value, String str3, TextView textView) {
		// Only the value part is bold and enlarged. With a 5-character prefix and value "3", the
		// spans cover characters 5 to 6.
		SpannableStringBuilder ssb = new SpannableStringBuilder(str1 + value + str3);

		// SPAN_EXCLUSIVE_INCLUSIVE means text inserted right after the value would take on its
		// style, while text inserted before it would not.
		ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), str1.length(), str1.length() + value.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		ssb.setSpan(new RelativeSizeSpan(1.2f), str1.length(), str1.length() + value.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView.setText(ssb);
	}
	
	private void combineProcessString(String str1, String value, TextView textView) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(str1 + value);

		ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, str1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		ssb.setSpan(new RelativeSizeSpan(1.2f), str1.length(), str1.length() + value.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView.setText(ssb);
	}
	
	/**
	 * 同步健康数据
	 */
	private void syncHealthDatas()
	{
		ZalvaZoVigorApi api = ZalvaZoVigorApi.peekInstance();
		// A sync runs only if both the core service and the BLE service are running, and it reads
		// from the first bound device; with no bound device the get(0) call would throw.
		if (CoreServiceManager.getInstance(hostActivity.getApplicationContext()).isCoreServiceRun()
				&& api.isBluetoothLeServiceRunning()) {
			
			//获取已绑定的设备
			Device device = (Device) SqliteHelper.getInstance(hostActivity.getApplicationContext()).getBoundDevice().get(0);
			
			// 2: connected
			if(api.getConnectionStatusByAddress(device.getAddress()) != 2)
			{
				// The device is not connected, so the user sees a toast and no read is started.
				Toast.makeText(hostActivity.getApplicationContext(), R.string.sync_no_device_connect_err, Toast.LENGTH_SHORT).show();
				return ;
			}
			
			// Start time used to report the sync duration in seconds to analytics.
			final long startTime = System.currentTimeMillis();
			
			showSyncProcessBar(true);
			mStatusTv.setText(R.string.sync_going);
			
			ZalvaZoSWatchBleEntity bleEntity = ZalvaZoSWatchBleEntity.getInstance();
			
			//检查手机SQL里面的用户数据与手环是否一致
			SmartWristAlg.getInstance(hostActivity.getApplicationContext()).syncUserInfo(hostActivity.getApplicationContext());
			
			// Only bleDeviceReadStatus handles anything; the connect, RSSI and write callbacks
			// return false.
			bleEntity.readAllHealthDatas(device.getAddress(), new ZalvaZoBleOperationState()
			{

				@Override
				public boolean bleDeviceConnectStatus(String address,
						BleDeviceConnectStatus status) {
					
					return false;
				}

				@Override
				public boolean bleDeviceRemoteRssiValueRead(String address,
						int rssiValue) {
					return false;
				}

				@Override
				public boolean bleDeviceWriteStatus(String address,
						BleDeviceWriteStatus status, int writeProgress) {
					return false;
				}

				@Override
				public boolean bleDeviceReadStatus(String address,
						BleDeviceReadStatus status, final int readProgress) {
					
					// Success path: the UI work is posted to the UI thread because the callback
					// may come from a BLE thread.
					if(status == BleDeviceReadStatus.BLE_READ_SUCC)
					{
						hostActivity.runOnUiThread(new Runnable()
						{

							@Override
							public void run() {
								
								// The new sync time is stored before showLastSyncTime runs, so the
								// status line reads "just now".
								AppConfig.getInstance(hostActivity.getApplicationContext()).setConfig("application_time_sync", 
										String.valueOf(System.currentTimeMillis()));
								
								showSyncProcessBar(false);
								// 同步完成后将其刷新
								hostActivity.notifyDatasTransfered();
								showLastSyncTime();
								
								if(readProgress > 0) //读取到有效数据，从手环中删除
								{
									// The clear is delayed 2000 ms and done by mHandler, which
									// rechecks the device and connection first.
									mHandler.sendEmptyMessageDelayed(
											HEALTH_DATAS_TRANSFERED, 2000);
									
									SqliteHelper.getInstance(hostActivity.getApplicationContext()).filterDb();
								}
							}
							
						});
						
						// Analytics payload for a success: the result and the readProgress value
						// as totalSize.
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("result", "succeed");
						map.put("totalSize", new StringBuilder(String.valueOf(readProgress)).toString());
						
						// Duration is whole seconds: 4500 ms becomes 4.
						MobclickAgent.onEventValue(hostActivity, "device_datas_sync", map, (int)(System.currentTimeMillis() - startTime) / 1000);
					}else if(status == BleDeviceReadStatus.BLE_READ_INTERNAL_ERR ||
							status == BleDeviceReadStatus.BLE_READ_TIMEOUT)
					{
						// Internal error or timeout ends the sync: the animation stops and the
						// last successful sync time is shown again.
						hostActivity.runOnUiThread(new Runnable()
						{

							@Override
							public void run() {
								showSyncProcessBar(false);
								showLastSyncTime();
								
								SqliteHelper.getInstance(hostActivity.getApplicationContext()).filterDb();
							}
							
						});
						
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("result", "failed");
						
				 
						MobclickAgent.onEventValue(hostActivity, "device_datas_sync", map, (int)(System.currentTimeMillis() - startTime) / 1000);
					} else if(status == BleDeviceReadStatus.BLE_READING)
					{
						// While reading, each progress value updates the status text on the UI
						// thread.
						hostActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								updateTransferProcess(readProgress);
							}
						});
					}
					
					// Returns true for every read status, including ones not handled above.
					return true;
				}});
		}
	}
	
	/**
	 * Runs handleMessage on the looper of the thread that constructed the fragment.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case HEALTH_DATAS_TRANSFERED:
					// Because 2 seconds have passed, the bound device, core service and BLE
					// connection are checked again before the watch data is cleared.
					if(SqliteHelper.getInstance(hostActivity.getApplicationContext()).hasBoundDevices())
					{
						Device device = (Device) SqliteHelper.getInstance(hostActivity.getApplicationContext()).getBoundDevice().get(0);
						if(CoreServiceManager.getInstance(hostActivity.getApplicationContext()).isCoreServiceRun())
						{
							ZalvaZoSWatchBleEntity bleEntity = ZalvaZoSWatchBleEntity.getInstance();
							if(bleEntity != null && bleEntity.isConnect(device.getAddress()))
							{
								bleEntity.clearHealthDatas(device.getAddress(), null);
							}
						}
					}
					break;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1000 is the login screen opened from the head icon; the user info is
		// refreshed whatever resultCode it returns.
		if(requestCode == 1000)
		{
			displayUserInfo();
		}
		
	}
}
