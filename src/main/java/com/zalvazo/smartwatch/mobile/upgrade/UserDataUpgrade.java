/*
 * Keeps one shared instance that compares how many sport records the server holds for the last 31
 * days with how many exist locally. A server count callback triggers the local count, then
 * compare; only when the server has more does a second request fetch the data. The fetched data is
 * kept in the instance through setHealthDatas and can be read with getHealthDatas, and then
 * UserDatasDownloadActivity is opened.
 */
package com.zalvazo.smartwatch.mobile.upgrade;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.UserDatasDownloadActivity;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.HealthDataCount;
import com.zalvazo.smartwatch.mobile.data.mode.HealthDatas;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.db.SqliteHelper;

public class UserDataUpgrade {
	/**
	 * The same day count goes to TimeUtils.getSpecifyDatas for the server queries and for the
	 * local query, though in different formats.
	 */
	private static final int LAST_DAY = 31;
	private static UserDataUpgrade mInstance;
	/**
	 * Stored exactly as passed; the first caller's context stays for the singleton's whole life.
	 */
	private Context context;
	
	private HealthDatas mHealthDatas;

	private UserDataUpgrade(Context context) {
		this.context = context;
	}

	public static UserDataUpgrade getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new UserDataUpgrade(context);
		}
		return mInstance;
	}
	
	public void syncUserDatas() {
		AppApplication appApplication = (AppApplication) context.getApplicationContext();
		AppServerManager serverManager = AppServerManager.getInstance(appApplication);
		serverManager.getServerDatasCount(TimeUtils.getCurrentTime(), TimeUtils.getCurrentTime(), TimeUtils.getCurrentTime(), TimeUtils.getSpecifyDatas(LAST_DAY, "yyyy-MM-dd HH:mm:ss"), new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				if (datas != null) {
					HealthDataCount counts = (HealthDataCount) datas;
					// Only the sport count is compared; any other counts in HealthDataCount are
					// not used here.
					int serverCount = counts.getHealthSportCount();
					int localCount = getLocalDatasCount();
					compare(serverCount, localCount);
				}
			}

			@Override
			public void PostDataError(Object result) {
			}
		});
	}
	
	/**
	 * A null cursor counts as 0 records; the cursor is closed once it has been counted.
	 */
	private int getLocalDatasCount() {
		int localCount = 0;
		SqliteHelper sqliteHelper = SqliteHelper.getInstance(context);
		Cursor cursor = sqliteHelper.querySportsTableRegion("", TimeUtils.getSpecifyDatas(LAST_DAY, "yyyy-MM-dd"));
		if (cursor != null) {
			localCount = cursor.getCount();
			cursor.close();
		}
		return localCount;
	}

	private void compare(int serverCount, int localCount) {
		AppApplication appApplication = (AppApplication) context.getApplicationContext();
		AppServerManager serverManager = AppServerManager.getInstance(appApplication);
		// For example, server 40 and local 35 starts a download; equal counts or more local
		// records do nothing.
		if (localCount < serverCount) {
			Log.i("Test", "start download health datas from server  serverCount: " + serverCount + "  localCount:" + localCount);
			serverManager.getServerDatas(TimeUtils.getCurrentTime(), TimeUtils.getCurrentTime(), TimeUtils.getCurrentTime(), TimeUtils.getSpecifyDatas(LAST_DAY, "yyyy-MM-dd HH:mm:ss"), new AppServerManager.PostDataCallback() {
				@Override
				public void PostDataSucc(Object datas) {
					if (datas != null) {
						HealthDatas serverDatas = (HealthDatas) datas;
						// Stored before the activity starts, so the data can already be read
						// through getHealthDatas when it runs.
						setHealthDatas(serverDatas);
						insertToDb(serverDatas);
					}
				}

				@Override
				public void PostDataError(Object result) {
				}
			});
		}
	}
	
	private void insertToDb(HealthDatas datas) {
		// Writes nothing to the database itself. The intent carries only StartMode 2, while the
		// fetched data stays in mHealthDatas.
		Intent i = new Intent(context, UserDatasDownloadActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("StartMode", 2);
		context.startActivity(i);
		
	}
	
	public HealthDatas getHealthDatas() {
		return mHealthDatas;
	}

	public void setHealthDatas(HealthDatas mHealthDatas) {
		this.mHealthDatas = mHealthDatas;
	}
}
