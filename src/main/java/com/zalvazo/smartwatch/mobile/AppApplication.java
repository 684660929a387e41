/*
 * Performs process-wide setup when the app starts: the Frontia and speech SDKs, the image loader,
 * then the crash handler. It also holds app-wide flags that other components read and set. Besides
 * the flags, it offers a main-thread Handler that toasts server result codes, and helpers for
 * package info and a device id.
 */
package com.zalvazo.smartwatch.mobile;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.baidu.frontia.FrontiaApplication;
import com.iflytek.cloud.SpeechUtility;
import com.zalvazo.smartwatch.mobile.data.mode.ServerResultInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class AppApplication extends Application {
	private boolean showGlobalToast = true;
	private boolean pushSportTipsNew = false;
	private boolean pushSleepTipsNew = false;
	private boolean deviceBleSupport = false;

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		FrontiaApplication.initFrontiaApplication(getApplicationContext());
		
		//Set up iflytek operating environment and Appid
		SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");

		initImageLoader();
		CrashHandler.getInstance().init(this);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * The Handler is created while the Application is constructed on the main thread, so messages
	 * are handled there. msg.obj must be a ServerResultInfo or the casts fail. Nothing is shown
	 * after ifShowGlobalToast(false).
	 */
	public Handler globalHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(showGlobalToast){
				Toast.makeText(getApplicationContext(), "Server Code: " + ((ServerResultInfo)msg.obj).getResultCode() + " \n\t" + ((ServerResultInfo)msg.obj).getResultMessage(), Toast.LENGTH_SHORT).show();
			}
		};
	};

	//set if show global handler message
	public void ifShowGlobalToast(boolean flag){
		this.showGlobalToast = flag;
	}
	

	
	/**
	 * Never returns null: if the lookup fails, an empty PackageInfo is returned whose fields keep
	 * their defaults, such as a null versionName.
	 */
	public PackageInfo getPackageInfo() {
	        PackageInfo pi = null;
	        
	        try {
	            PackageManager pm = getPackageManager();
	            pi = pm.getPackageInfo(getPackageName(), 0);
	        } catch (PackageManager.NameNotFoundException e) {
	                e.printStackTrace(System.err);
	        }
	        
	        if (pi == null) {
	            pi = new PackageInfo();
	        }
	        
	            return pi;
	 }
	
	public String getDeviceId_2(){
		// Reads the value stored under the ANDROID_ID key through Settings.System.
		return android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 
	}

	public String getTestId()
	{
		return "0000";
	}

	public boolean isPushSportTipsNew() {
		return pushSportTipsNew;
	}

	public void setPushSportTipsNew(boolean pushSportTipsNew) {
		this.pushSportTipsNew = pushSportTipsNew;
	}

	public boolean isPushSleepTipsNew() {
		return pushSleepTipsNew;
	}

	public void setPushSleepTipsNew(boolean pushSleepTipsNew) {
		this.pushSleepTipsNew = pushSleepTipsNew;
	}

	private void initImageLoader() {
    	// Empty or failed image URIs both show empty_photo, and loaded images are cached both in
    	// memory and on disk.
    	DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.empty_photo)
		.showImageOnFail(R.drawable.empty_photo)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
    	
    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.defaultDisplayImageOptions(options)
		.discCacheSize(50 * 1024 * 1024) // cache size: 50M
		.discCacheFileCount(100)
		.writeDebugLogs()
		.build();
    	ImageLoader.getInstance().init(config);
    }
}
