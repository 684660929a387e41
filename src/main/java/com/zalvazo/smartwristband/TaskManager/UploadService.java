/*
 * Uploads locally stored sport, sleep, location and heart-rate records to the server when started,
 * as TaskManager's repeating alarm does. onStartCommand begins one pass unless one is running; the
 * pass reads up to 200 pending rows of each kind into the member lists, then submits each
 * non-empty list asynchronously. Per-kind uploading flags track outstanding requests: each
 * callback clears its flag, on success first marking the sent rows uploaded in the database, and
 * checkFlags stops the service once no request is pending. The lists are shared between the read
 * step and the success callbacks.
 */
package com.zalvazo.smartwristband.TaskManager;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.TimeUtils;
import com.zalvazo.smartwatch.mobile.data.mode.HeartRateInfo;
import com.zalvazo.smartwatch.mobile.data.mode.LocationInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SleepInfo;
import com.zalvazo.smartwatch.mobile.data.mode.SportInfo;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.ArrayList;
import java.util.List;

public class UploadService extends Service{
	/**
	 * Set when a pass begins and cleared only in onDestroy, so start commands arriving during an
	 * active pass do nothing.
	 */
	private boolean mIsRunning = false;
	/**
	 * Each flag is true while that kind's request is outstanding; checkFlags needs all four false
	 * before stopping.
	 */
	private boolean mSportUploading = false;
	private boolean mSleepUploading = false;
	private boolean mLocationUploading = false;
	private boolean mHeartRateUploading = false;
	
	/**
	 * Batches filled by the filter methods; the success callbacks walk these same lists to flag
	 * the sent rows, so their contents must stay unchanged until each callback runs.
	 */
	List<SportInfo> mSportInfoList = new ArrayList<SportInfo>();
	List<SleepInfo> mSleepInfoList = new ArrayList<SleepInfo>();
	List<LocationInfo> mLocationList = new ArrayList<LocationInfo>();
	List<HeartRateInfo> mHeartRateList = new ArrayList<HeartRateInfo>();

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("Test", "UploadService ----> onCreate");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("Test", "UploadService ----> onBind");
		return null;
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("Test", "UploadService ----> onStartCommand " + mIsRunning);
		if(!mIsRunning) {
			uploadUserInfo();
		}
		// START_STICKY asks the system to recreate the service if its process is killed; the
		// restart calls onStartCommand again, possibly with a null intent.
		return START_STICKY;
	}
	
	public void onDestroy() {
		Log.i("Test", "UploadService ----> onDestroy");
		// Cleared here because stopSelf ends each completed pass by destroying the service.
		mIsRunning = false;
		super.onDestroy();
	}

	private void uploadUserInfo() {
		Log.i("Test", "UploadService ----> uploadUserInfo ");
		// network type 1 is wifi; uploads only run on wifi
		if (AppUtils.getNetworkType(this) != 1){
			Log.i("Test", "UploadService ----> uploadUserInfo No wifi");
			// Without wifi the pass ends without stopSelf and mIsRunning stays false, so the next
			// start command tries again.
			return;
		}			
		
		// Raised before any reading so that start commands arriving while uploads are pending are
		// ignored.
		mIsRunning = true;

		filterSportInfo();
		filterSleepInfo();
		filterLocationInfo();
		filterHeartRateInfo();
		// All four lists are filled before any upload starts, so uploadToServer can tell whether
		// there is anything to send at all.
		uploadToServer();
		
		return;
	}
	
	private void filterSportInfo(){
		int					count = 0;
		SqliteHelper		sqliteHelper = SqliteHelper.getInstance(this);

		// Cleared first so that a null cursor leaves the list empty rather than holding the
		// previous pass's rows.
		mSportInfoList.clear();
		Cursor cursor = sqliteHelper.querySportUploadData();
		if ( cursor == null ){
			return;
		}

		// at most 200 records per upload
		while( cursor.moveToNext() ){ 
			// count is incremented before the test, so 200 rows are added and the 201st row
			// triggers the break; with 250 pending rows the log below reports 201, with 30 it
			// reports 30.
			if(count++ >= 200 ){
				break;
			}
			SportInfo sportData = new SportInfo();
			// Appending an empty string turns a null uid into the text null.
			sportData.setUid(cursor.getString(cursor.getColumnIndex("uid"))+"");
			sportData.setCalorie(cursor.getFloat(cursor.getColumnIndex("caloric")));
			sportData.setDistance(cursor.getFloat(cursor.getColumnIndex("distance")));
			sportData.setStep(cursor.getInt(cursor.getColumnIndex("step")));
			sportData.setEndtime(TimeUtils.getTimeStamp(cursor.getString(cursor.getColumnIndex("time"))));
			// The row's _id is kept so setSportFlag can mark this exact row once the upload
			// succeeds.
			sportData.setDbId(cursor.getInt(cursor.getColumnIndex("_id")));
			sportData.setModel(cursor.getInt(cursor.getColumnIndex("sportMode")));
			sportData.setStatus(cursor.getInt(cursor.getColumnIndex("_id")));

			mSportInfoList.add(sportData);
		}
		cursor.close();
		Log.i("Test", "UploadService ----> filterSportInfo hit " + count);
		return;
	}
	
	private void filterSleepInfo(){
		int					count = 0;
		SqliteHelper		sqliteHelper = SqliteHelper.getInstance(this);

		mSleepInfoList.clear();
		Cursor cursor = sqliteHelper.querySleepUploadData();
		if ( cursor == null ){
			return;
		}
		
		while( cursor.moveToNext() ){ 
			// Same 200-row cap, and the same off-by-one in the logged count, as the sport batch.
			if(count++ >= 200 ){
				break;
			}
			SleepInfo sleepData = new SleepInfo();
			sleepData.setUid(cursor.getString(cursor.getColumnIndex("uid"))+"");
			sleepData.setEndtime(TimeUtils.getTimeStamp(cursor.getString(cursor.getColumnIndex("time"))));
			sleepData.setRollover(cursor.getInt(cursor.getColumnIndex("turn")));
			sleepData.setDbId(cursor.getInt(cursor.getColumnIndex("_id")));
			sleepData.setModel(cursor.getInt(cursor.getColumnIndex("sleepMode")));

			mSleepInfoList.add(sleepData);
		}
		cursor.close();
		Log.i("Test", "UploadService ----> filterSleepInfo hit " + count);
		return;
	}
	
	private void filterLocationInfo(){
		int					count = 0;
		SqliteHelper		sqliteHelper = SqliteHelper.getInstance(this);

		mLocationList.clear();
		Cursor cursor = sqliteHelper.queryLocationUploadData();
		if ( cursor == null ){
			return;
		}
		
		while( cursor.moveToNext() ){ 
			if(count++ >= 200 ){
				break;
			}
			LocationInfo locationInfo = new LocationInfo();
			locationInfo.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
			locationInfo.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
			locationInfo.setUserId(cursor.getString(cursor.getColumnIndex("uid")));
			// Unlike the other kinds, the location time is passed on as the stored string, not
			// converted with TimeUtils.getTimeStamp.
			locationInfo.setTimeNow(cursor.getString(cursor.getColumnIndex("time")));
			// _id goes into keyId; setLocationFlag reads it back to flag this row.
			locationInfo.setKeyId(cursor.getInt(cursor.getColumnIndex("_id")));

			mLocationList.add(locationInfo);
		}
		cursor.close();
		Log.i("Test", "UploadService ----> filterLocationInfo hit " + count);
		return;
	}
	
	private void filterHeartRateInfo(){
		int					count = 0;
		SqliteHelper		sqliteHelper = SqliteHelper.getInstance(this);

		mHeartRateList.clear();
		Cursor cursor = sqliteHelper.queryHeartRateUploadData();
		if ( cursor == null ){
			return;
		}
		
		while( cursor.moveToNext() ){ 
			if(count++ >= 200 ){
				break;
			}
			HeartRateInfo heartRateInfo = new HeartRateInfo();
			// _id is kept so setHeartRateFlag can flag this row after a successful upload.
			heartRateInfo.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
			heartRateInfo.setUserID(cursor.getString(cursor.getColumnIndex("uid")));
			heartRateInfo.setBPM(cursor.getInt(cursor.getColumnIndex("bpm")));
			heartRateInfo.setRateTime(TimeUtils.getTimeStamp(cursor.getString(cursor.getColumnIndex("time"))));

			mHeartRateList.add(heartRateInfo);
		}
		cursor.close();
		Log.i("Test", "UploadService ----> filterHeartRateInfo hit " + count);
		return;
	}
	
	private void uploadToServer(){
		AppServerManager appServerMgr = AppServerManager.getInstance((AppApplication)getApplication());
		// Nothing pending in any table: stop right away, since no callback would ever reach
		// checkFlags.
		if(mSportInfoList.size() == 0 &&
			mSleepInfoList.size() == 0 &&
			mLocationList.size() == 0 &&
			mHeartRateList.size() == 0){
			stopSelf();
			return;
		}
		
		if(mSportInfoList.size() > 0){
			// The flag is raised before submitting so checkFlags treats this kind as outstanding
			// until one of its callbacks clears it.
			mSportUploading = true;
			appServerMgr.submitSportsHealthInformation(new AppServerManager.PostDataCallback() {
	
				@Override
				public void PostDataError(Object result) {
					// On error the rows are left unflagged in the database; only the pending flag
					// is cleared.
					mSportUploading = false;
					checkFlags();
				}
	
				@Override
				public void PostDataSucc(Object result) {
					Log.i("Test", "UploadService ----> sport succ");
					setSportFlag();
				}
			}, mSportInfoList);
		}

		if(mSleepInfoList.size() > 0){
			mSleepUploading = true;
			appServerMgr.submitSleepHealthInformation(new AppServerManager.PostDataCallback() {

				@Override
				public void PostDataError(Object result) {
					mSleepUploading = false;
					checkFlags();
				}

				@Override
				public void PostDataSucc(Object result) {
					Log.i("Test", "UploadService ----> sleep succ");
					setSleepFlag();
				}
			}, mSleepInfoList);
		}

		if(mLocationList.size() > 0){
			mLocationUploading = true;
			appServerMgr.submitLocationInfor(new AppServerManager.PostDataCallback() {
		        
				@Override
				public void PostDataError(Object result) {
					mLocationUploading = false;
					checkFlags();
				}
		
		        @Override
				public void PostDataSucc(Object result) {
		        	Log.i("Test", "UploadService ----> locationInfo succ");
		        	setLocationFlag();
				}
		    }, mLocationList);		
		}
		
		if(mHeartRateList.size() > 0){
			mHeartRateUploading = true;
			appServerMgr.submitHeartRateInformation(new AppServerManager.PostDataCallback() {
		        
				@Override
				public void PostDataError(Object result) {
					mHeartRateUploading = false;
					checkFlags();
				}
		
		        @Override
				public void PostDataSucc(Object result) {
		        	Log.i("Test", "UploadService ----> HeartRateInfo succ");
		        	setHeartRateFlag();
				}
		    }, mHeartRateList);		
		}
	}
	
	private void setSportFlag(){
		SqliteHelper sqliteHelper = SqliteHelper.getInstance(this);
		// Marks each row sent in this batch by its database id; rows cut off by the 200 cap were
		// never added to the list and are not touched.
		for(SportInfo sportInfo: mSportInfoList){
			sqliteHelper.updateSportUploadFlag(sportInfo.getDbId());
		}
		mSportUploading = false;
		checkFlags();
	}
	
	private void setSleepFlag(){
		SqliteHelper sqliteHelper = SqliteHelper.getInstance(this);
		for(SleepInfo sleepInfo: mSleepInfoList){
			sqliteHelper.updateSleepUploadFlag(sleepInfo.getDbId());
		}
		mSleepUploading = false;
		checkFlags();
	}
	
	private void setLocationFlag(){
		SqliteHelper sqliteHelper = SqliteHelper.getInstance(this); 
		for(LocationInfo locationInfo: mLocationList){
			sqliteHelper.updateLocationUploadFlag(locationInfo.getKeyId());
		}
		mLocationUploading = false;
		checkFlags();
	}
	
	private void setHeartRateFlag(){
		SqliteHelper sqliteHelper = SqliteHelper.getInstance(this); 
		for(HeartRateInfo heartRateInfo: mHeartRateList){
			sqliteHelper.updateHeartRateUploadFlag(heartRateInfo.get_id());
		}
		mHeartRateUploading = false;
		checkFlags();
	}
	
	private void checkFlags() {
		// Reached after every callback, so the service stops only when the last outstanding
		// request has finished, whether it succeeded or failed.
		if(!mSleepUploading && !mSportUploading && !mLocationUploading && !mHeartRateUploading){
			stopSelf();
		}
	}
}
