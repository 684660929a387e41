/*
 * Keeps app settings as string key/value pairs in a java.util.Properties file named config, inside
 * the App_Config directory that AppUtils.getAppConfigFilePath returns. One lazily created instance
 * holds the file path. Nothing is cached: every read loads the whole file again. Every write loads
 * the file, changes that copy and rewrites the whole file. When the file is first created, the
 * call, SMS, email and IM notification keys are written as true.
 */
package com.zalvazo.smartwatch.mobile.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class AppConfig {
	
	public final static String CONF_APPLICATION_TIME_SYNC = "application_time_sync";
	
	public final static String CONF_COOKIE = "cookie";
	//用户信息
	public final static String CONF_USERID = "user.id";
	public final static String CONF_USERNAME = "user.name";
	public final static String CONF_USERSEX = "user.sex";
	public final static String CONF_USERWEIGHT = "user.weight";
	public final static String CONF_USERHEIGHT = "user.height";
	public final static String CONF_HEADICON = "user.headicon";
	public final static String CONF_USERBORN_DATE = "user.born.date";
	public final static String CONF_USERREMEMBER = "user.isRemember";
	public final static String CONF_USEREMAIL = "user.email";
	public final static String CONF_APPLICATION_GOAL_CALORIC = "application_goal_caloric";
	public final static String CONF_USER_INFORMATION_NAME = "user_information_name";
	public final static String CONF_USER_INFORMATION_PHONE = "user_information_phone";
	public final static String CONF_KEY_ENABLE_PREFERENCE = "enable_notification";
	public final static String CONF_KEY_CALL_PREFERENCE = "call_notification";
	public final static String CONF_KEY_SMS_PREFERENCE = "sms_notification";
	public final static String CONF_KEY_EMAIL_PREFERENCE = "email_notification";
	public final static String CONF_KEY_IM_PREFERENCE = "im_notification";
	public final static String CONF_KEY_PROGRESS = "progress_preference";
	public final static String CONF_KEY_AUDIO_LAN = "aduio_lan_preference";
	public final static String CONF_KEY_USER_NAME = "edit_user_name";
	public final static String CONF_KEY_USER_PHONE = "edit_user_phone";
	public final static String CONF_VIGOR_VERSION = "remote.version";
	public final static String CONF_LANUAGE = "application_lanuage";
	public final static String CONF_KEY_BRIGHT_PREFERENCE = "bright_switch";
	public final static String CONF_PUSH_DATA_CENTER = "push_data_center";
	public final static String CONF_PUSH_MESSAGE = "push_message";
	public final static String CONF_PUSH_GROUP_MESSAGE = "push_group_message";
	public final static String CONF_KEY_LOSS_PREFERENCE = "loss_switch";
	public final static String CONF_KEY_LOSS_DISTANCE = "loss_distance";
	
	
	public final static String TEST_CONFIG = "NetType";
	
	private static AppConfig mInstance;
	/**
	 * Holds the directory path only while the constructor runs, then the config file path that
	 * every read and write opens.
	 */
	private String mConfigPath;
	
	private AppConfig(Context context){
		
		mConfigPath = AppUtils.getAppConfigFilePath(context, "App_Config");
		File configPath = new File(mConfigPath);
		if(!configPath.exists()){
			configPath.mkdirs();	
		}
			
		File configFile = new File(mConfigPath + File.separator +"config");
		if(!configFile.exists()){
			try {
				configFile.createNewFile();
				// Must point at the file before initProperties runs, because its writes go through
				// setProperties, which opens mConfigPath.
				mConfigPath = configFile.getPath();
				initProperties();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Also reached when the file already existed, so the path ends on the file in both cases.
		mConfigPath = configFile.getPath();
	}
	
	/**
	 * Only the first call's Context is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public static AppConfig getInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new AppConfig(context);
		
		return mInstance;
	}
	
	/**
	 * On an IOException the trace is printed and whatever was loaded, possibly nothing, is
	 * returned, so the result is never null.
	 */
	public Properties getProperties() {
		FileInputStream ios = null;
		final Properties pro = new Properties();
		 try {
			ios = new FileInputStream(new File(mConfigPath));
			 pro.load(ios); 
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(null != ios)
				try {
					ios.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return pro;
	}
	
	public String getConfig(String key){
		Properties props = getProperties();
		return (props!=null)?props.getProperty(key):null;
	}
	
	/**
	 * Returns 0 when the key is missing or empty; "42" gives 42, while non-integer text makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public int getConfigInt(String key){
		int ret = 0;
		String value =  getConfig(key);
		if(!StringUtils.isEmpty(value)){
			ret = Integer.valueOf(value);
		}
		return ret;
	}
	
	/**
	 * Returns false when the key is missing; Boolean.valueOf gives true only for "true" in any
	 * letter case, so "yes" reads as false.
	 */
	public boolean getConfigBoolean(String key){
		boolean ret = false;
		String value =  getConfig(key);
		if(!StringUtils.isEmpty(value)){
			ret = Boolean.valueOf(value);
		}
		return ret;
	}
	
	/**
	 * Keys in ps overwrite stored ones; stored keys absent from ps are kept.
	 */
	public void setConfig(Properties ps){
		Properties props = getProperties();
		props.putAll(ps);
		setProperties(props);
	}
	
	public void setConfigBoolean(String key,boolean value){
		String val = String.valueOf(value);
		setConfig(key,val);
	}
	
	public void setConfigInt(String key,int value){
		String val = String.valueOf(value);
		setConfig(key,val);
	}
	
	public void setConfig(String key,String value){
		// A null value is skipped, as Properties cannot hold nulls; removeConfig is the way to
		// delete a key.
		if(value==null) return;
		Properties props = getProperties();
		props.put(key,value);
		setProperties(props);
	}
	
	/**
	 * Keys not present are ignored; with no arguments the file is still rewritten unchanged.
	 */
	public void removeConfig(String... key){
		Properties props = getProperties();
		for(String k:key)
			props.remove(k);
		setProperties(props);
	}
	
	private void initProperties(){
		
		setConfigBoolean(CONF_KEY_CALL_PREFERENCE, true);
		setConfigBoolean(CONF_KEY_SMS_PREFERENCE, true);
		setConfigBoolean(CONF_KEY_EMAIL_PREFERENCE, true);
		setConfigBoolean(CONF_KEY_IM_PREFERENCE, true);
	}
	
	private void setProperties(Properties ps) {
		FileOutputStream fos = null;

		try{
			fos = new FileOutputStream(new File(mConfigPath));
			// The second argument is the comment line written at the top of the file, not an
			// encoding; Properties.store writes ISO 8859-1 with escapes.
			ps.store(fos, "utf-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(null != fos)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
}
