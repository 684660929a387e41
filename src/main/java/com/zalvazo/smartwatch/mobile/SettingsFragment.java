/*
 * Shows the settings screen inside MainActivity: it inflates the settings layout, wires seven
 * buttons to one click handler and routes each tap to a sub-screen, an upgrade check, a language
 * dialog or sign-out. The host activity is cast in onAttach, and the later lifecycle callbacks use
 * it for the action bar, for fragment switching and for the bottom panel, which is hidden in
 * onResume and shown again in onDestroy. Choosing a language stores it in AppConfig, finishes the
 * activity and schedules a relaunch through AlarmManager. Signing out revokes ShareSDK
 * authorisations and logs out of the app server. When a login was active, it also resets the
 * stored profile and opens the login screen, whose return refreshes the navigation user info.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvazo.vigor.api.core.ZalvaZoVigorApi;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.actionbarsherlock.view.MenuItem;
import com.baidu.android.pushservice.PushManager;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwatch.mobile.upgrade.AppUpgrade;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置模块入口Fragment类
 */
public class SettingsFragment extends OriginalFragment implements
		View.OnClickListener {

	// 声明按钮
	// 个人资料
	private Button btn_user_data;
	// 推荐
	private Button btn_recommend;
	// 定义反馈Button
	private Button btn_feedback;
	// 退出键
	private Button btn_exitLogin;
	// 升级按钮
	private Button mUpgradeButton;
	// 运动目标
	private Button btn_sportgoal;
	// 版本显示
	private TextView mVersionTv;
	//原来scrollView
    private PullToRefreshScrollView mSettingScrollView ;
	/**
	 * Text of the radio button picked in the language dialog. It is seeded from the stored setting
	 * each time the dialog opens and is written to AppConfig only when the confirming button is
	 * pressed.
	 */
	private String language = "";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Unchecked cast: attaching to any activity other than MainActivity throws
		// ClassCastException here.
		hostActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onOptionsItemSelected receives the home item.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.setting_layout, null);
		mSettingScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.setting_scrollView) ;
		// The pull-to-refresh container serves only as a scroll view here, so its loading
		// indicators are hidden.
		mSettingScrollView.hideAllLoadingViews();
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hidden on resume and restored only in onDestroy.
		hostActivity.setBottomPanelVisibility(View.GONE);
		// Paired with onPageEnd in onPause under the same page name for Umeng analytics.
		MobclickAgent.onPageStart(getString(R.string.setting));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		hostActivity.setActionBarTitle(R.string.setting);
		hostActivity.getSupportActionBar().setLogo(R.drawable.ic_menu);
		// mVersionTv is already bound by initViews, which runs from onCreateView before this
		// callback.
		setVersionName();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getString(R.string.setting));
	}

	public void onDestroy() {
		super.onDestroy();
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home delegates to hostActivity.toggle(), and the event still falls through to the
			// superclass.
			hostActivity.toggle();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void initViews(View view) {
		btn_user_data = (Button) view.findViewById(R.id.btn_user_data);
		btn_recommend = (Button) view.findViewById(R.id.btn_recommend);
		btn_feedback = (Button) view.findViewById(R.id.btn_feedback);
		btn_exitLogin = (Button) view.findViewById(R.id.setting_exit_login);
		mUpgradeButton = (Button) view.findViewById(R.id.setting_upgrade_button);
		btn_sportgoal = (Button) view.findViewById(R.id.btn_sport_goal);
		mVersionTv = (TextView) view.findViewById(R.id.setting_version_textview) ;
		// The language button is kept local because nothing else needs it once the listener is
		// set.
		final Button btn_setting_language = (Button) view.findViewById(R.id.setting_language_button);
		//按钮添加监听器
		btn_setting_language.setOnClickListener(this);
		btn_user_data.setOnClickListener(this);
		btn_recommend.setOnClickListener(this);
		btn_feedback.setOnClickListener(this);
		btn_exitLogin.setOnClickListener(this);
		mUpgradeButton.setOnClickListener(this);
		btn_sportgoal.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The four sub-screens are pushed with switchHomeAsUpFragment under fixed tag strings; the
		// other ids call private helpers.
		switch (v.getId()) {
		case R.id.btn_user_data:
			hostActivity.switchHomeAsUpFragment(new UserDataFragment(), true,
					"UserDataFragment");
			break;
		case R.id.btn_sport_goal:
			hostActivity.switchHomeAsUpFragment(new SettingSportGoalFragment(),
					true, "SportGoalFragment");
			break;
		case R.id.btn_feedback:
			hostActivity.switchHomeAsUpFragment(new FeedbackFragment(), true,
					"FeedbackFragment");
			break;
		case R.id.btn_recommend:
			hostActivity.switchHomeAsUpFragment(new RecommendFragment(), true,
					"RecommendFragment");
			break;
		case R.id.setting_upgrade_button:
			checkUpgrade() ;
			break ;
		case R.id.setting_language_button:
			setLanguage();
			break ;
		case R.id.setting_exit_login:
			unLogin() ;
			break ;
		default:
			break;
		}
	}
	private void setLanguage() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(hostActivity);
		dialog.setTitle("" + getString(R.string.setting_language));
		LayoutInflater inflate = LayoutInflater.from(hostActivity);
		final View view = inflate.inflate(R.layout.setting_language_layout,
				null);
		dialog.setView(view);
		RadioGroup group = (RadioGroup) view
				.findViewById(R.id.radiogrop_setting_language);
		RadioButton radio_chinese = (RadioButton) view
				.findViewById(R.id.radio_chinese);
		RadioButton radio_english = (RadioButton) view
				.findViewById(R.id.radio_english);
		// Reads the saved choice under the key application_lanuage. English is preselected only
		// when the stored value equals the R.string.english text; otherwise, including when
		// nothing is stored, Chinese is preselected.
		String get_language = AppConfig.getInstance(
				hostActivity.getApplicationContext()).getConfig(
				"application_lanuage");
		if (!StringUtils.isEmpty(get_language)
				&& getString(R.string.english).equals(get_language)) {
			radio_english.setChecked(true);
			language = radio_english.getText().toString();
		} else {
			radio_chinese.setChecked(true);
			language = radio_chinese.getText().toString();
		}
		// Keeps language in step with the selection. The checked id is looked up in the dialog
		// view because the buttons live there.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int id = group.getCheckedRadioButtonId();
				RadioButton radio = (RadioButton) view.findViewById(id);
				language = radio.getText().toString();
			}

		});
		// The negative slot carries the OK label: it saves the choice, finishes the host and
		// schedules a relaunch. The positive slot carries Cancel and only dismisses the dialog.
		dialog.setNegativeButton(getString(R.string.app_exit_confirm_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						AppConfig.getInstance(
								hostActivity.getApplicationContext())
								.setConfig("application_lanuage", language);
						// The activity is finished before the alarm fires, so the relaunch begins
						// again at SplashActivity.
						hostActivity.finish();
						delayBootApp();
					}
				});
		dialog.setPositiveButton(getString(R.string.app_exit_confirm_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}
	
	private void delayBootApp() {
		// Fires SplashActivity 800 ms after the current elapsed realtime. ELAPSED_REALTIME_WAKEUP
		// fires even while the device sleeps, and FLAG_ONE_SHOT lets the PendingIntent be used
		// only once.
		AlarmManager am = (AlarmManager) hostActivity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(hostActivity, SplashActivity.class);
		PendingIntent pi = PendingIntent.getActivity(hostActivity, 0, intent,
				PendingIntent.FLAG_ONE_SHOT);
		/* 800毫秒后重新启动应用 */
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 800, pi);
	}

	/**
	 * 设置版本名称
	 */
	private void setVersionName() {
		AppApplication appApplication = (AppApplication)hostActivity.getApplicationContext() ;
		// Splits versionName on V or v and shows the part after the first match with a capital V.
		// For example, v1.3.0 splits to ["", "1.3.0"] and shows V1.3.0; a name with no V or v has
		// no element [1] and throws ArrayIndexOutOfBoundsException.
		mVersionTv.setText("V"+(appApplication.getPackageInfo().versionName.split("[Vv]"))[1]) ;
	}
	
	private void checkUpgrade() {
		// The version check is left entirely to the AppUpgrade singleton.
		AppUpgrade.getInstance(hostActivity).versionCheck() ;
	}
	
	private void unLogin() {
		// Each platform ShareSDK lists is checked. Only valid ones have their account removed, and
		// for Sina Weibo all WebView cookies are also cleared and synced.
		Platform[] mPlatforms = ShareSDK.getPlatformList(hostActivity);
		// 取消各平台授权
		for(Platform platform:mPlatforms) {
			if(platform.isValid()) {
				platform.removeAccount();
				if (platform instanceof SinaWeibo) {
					CookieSyncManager syncManager = CookieSyncManager.createInstance(hostActivity.getApplicationContext());
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie(); 
					syncManager.sync();
				}
			}
		}
		// 正在登陆中 先退出 设置游客登陆模式
		boolean login = AppServerManager.getInstance((AppApplication)hostActivity.getApplication()).isLogining();
		// The login flag is read before loginOut, so the branch below still knows whether a user
		// was signed in. The navigation panel is refreshed right after logout in either case.
		AppServerManager.getInstance((AppApplication)hostActivity.getApplication()).loginOut() ;
		hostActivity.mNavigateFrament.displayUserInfo();
		if (login) {
			Toast.makeText(hostActivity, R.string.login_exit_succ, Toast.LENGTH_SHORT).show() ;
			// Only after a real logout: push work stops. If the core service runs and both the API
			// instance and its BLE service exist, the GATT connection is closed; each peek is
			// null-checked before use.
			PushManager.stopWork(getSherlockActivity());
			// 如果服务启动 断开连接
			if ( CoreServiceManager.getInstance(hostActivity).isCoreServiceRun()) {
				if ( ZalvaZoVigorApi .peekInstance() != null) {
					if ( ZalvaZoVigorApi.peekInstance().getZalvaZoBluetoothLeService() != null) {
						ZalvaZoVigorApi.peekInstance().getZalvaZoBluetoothLeService().BluetoothGattClose() ;
					}
				}
				
			}
			//重置用户的信息
			AppConfig.getInstance(hostActivity).setConfig("user.sex", String.valueOf(1));
			// The profile keys get fixed defaults (sex 1, height 170, weight 68 and a fixed birth
			// date), and the server user id falls back to the application's test id.
			AppConfig.getInstance(hostActivity).setConfig("user.height", String.valueOf(170)) ;
			AppConfig.getInstance(hostActivity).setConfig("user.weight", String.valueOf(68)) ;
			AppConfig.getInstance(hostActivity).setConfig("user.born.date", "1988/12/10") ;
			AppApplication application = (AppApplication)hostActivity.getApplication() ;
			AppServerManager.getInstance(application).setUserId(application.getTestId()) ;
			
			// 启动登陆
			Intent intent = new Intent(hostActivity,UserLoginActivity.class) ;
			// Request code 1000 is the value that onActivityResult matches.
			intent.putExtra("StartMode",2) ;
			startActivityForResult(intent, 1000);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes the navigation user info after the login screen returns, whatever its result
		// code or data.
		if (requestCode ==1000) {
			hostActivity.mNavigateFrament.displayUserInfo();
		}
	}
}
