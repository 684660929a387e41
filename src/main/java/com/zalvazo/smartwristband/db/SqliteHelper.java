/*
 * Stores wristband data in one SQLite file: sport, sleep, vote, heart rate, sleep time totals,
 * locations, bound devices and alarm events. getInstance builds a single shared instance whose
 * constructor opens or creates the file, creates any missing table and then runs the version
 * upgrade chain in checkSqlite. Most per-user queries and inserts ignore their uid argument and
 * use the user id from AppServerManager. Records marked with upload 0 are read by the
 * query*UploadData methods and set to 1 by the matching update*UploadFlag methods, using the _id
 * taken from those cursors. Times are stored as "yyyy-MM-dd HH:mm:ss" text, so a date prefix with
 * LIKE selects a day.
 */
package com.zalvazo.smartwristband.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.zalvazo.map.api.location.MapLocation;

import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.SleepReviewContentFragment;
import com.zalvazo.smartwatch.mobile.common.AppUtils;
import com.zalvazo.smartwatch.mobile.common.StringUtils;
import com.zalvazo.smartwatch.mobile.data.mode.AlarmEvent;
import com.zalvazo.smartwatch.mobile.data.mode.Device;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SqliteHelper {

	private final static String TAG = "SqliteHelper";
	/**
	 * Set lazily by getInstance; peekInstance reads it without creating it, so it can be null
	 * before the first getInstance call.
	 */
	private static SqliteHelper mInstance = null;
	private Context mContext = null;
	/**
	 * Folder that AppUtils resolves for "ZalvaZoDb"; the database file DB_NAME sits directly
	 * inside it.
	 */
	private String mDbPath = null;
	/**
	 * Opened once in the constructor and shared by every method. closeDb closes the handle without
	 * clearing this field.
	 */
	private SQLiteDatabase sqliteDb;
	/**
	 * Turns epoch values into the stored time text. Every field is zero-padded to a fixed width,
	 * so comparing the strings gives the same order as comparing the times, which ORDER BY time,
	 * BETWEEN and the < and > filters depend on. It uses the device's default time zone.
	 */
	private SimpleDateFormat  timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Source of the current user id that the user-scoped methods read on each call.
	 */
	private AppServerManager appServerManager = null; 
	/**
	 * The column name constants in each group below must match the column names in the CREATE
	 * statements further down.
	 */
	public static final String TABLE_SPORT_NAME = "sports";	
	public static final String SPORT_KEY_NAME = "_id"; 
	public static final String SPORT_LAST_TIME = "lastTime"; 
	public static final String SPORT_MODE = "sportMode"; 
	public static final String SPORT_ACTURE_MODE = "sportActureMode";	
	public static final String SPORT_STEP = "step"; 
	public static final String SPORT_CALORIC = "caloric";
	public static final String SPORT_DISTANCE = "distance";	
	public static final String SPORT_TIME = "time";	
	public static final String SPORT_UID = "uid";
	public static final String SPORT_UPLOAD_FLAG = "upload";
	
	public static final String TABLE_VOTE_NAME = "vote";	
	public static final String VOTE_KEY_NAME = "_id"; 
	public static final String VOTE_COUNT = "count"; 
	public static final String VOTE_TIME = "time";	
	public static final String VOTE_UID = "uid";
	public static final String VOTE_UPLOAD_FLAG = "upload";
	
	public static final String TABLE_HEART_RATE = "heart_rate";	
	public static final String HEART_RATE_NAME = "_id"; 
	public static final String HEART_RATE_BPM = "bpm"; 
	public static final String HEART_RATE_TIME = "time";	
	public static final String HEART_RATE_UID = "uid";
	public static final String HEART_RATE_UPLOAD_FLAG = "upload";
	
	public static final String TABLE_SLEEP_NAME = "sleeps";	
	public static final String SLEEP_KEY_NAME = "_id"; 
	public static final String SLEEP_TURN = "turn"; 
	public static final String SLEEP_CALORIC = "caloric";
	public static final String SLEEP_MODE = "sleepMode"; 
	public static final String SLEEP_TIME = "time";	
	public static final String SLEEP_UID = "uid";
	public static final String SLEEP_UPLOAD_FLAG = "upload";
	
	/**
	 * Holds one row per user and time key with light and deep sleep totals. insertSleepTimeValue
	 * keeps that key unique by updating an existing row instead of inserting a second one.
	 */
	public static final String TABLE_SLEEP_TIME_NAME = "sleeptime";	
	public static final String SLEEP_TIME_KEY_NAME = "_id"; 
	public static final String SLEEP_TIME_LIGHT = "lightTime"; 
	public static final String SLEEP_TIME_DEEP = "deepTime";
	public static final String SLEEP_TIME_TIME = "time"; 
	public static final String SLEEP_TIME_UID = "uid";
	
	public static final String TABLE_LOCATION_NAME = "location";
	public static final String LOCATION_KEY_NAME = "_id"; 
	public static final String LOCATION_LATITUDE = "latitude";
	public static final String LOCATION_LONGITUDE = "longitude";
	public static final String LOCATION_ACCURACY = "accuracy";
	public static final String LOCATION_TIME = "time";
	public static final String LOCATION_ADDRESS = "address";
	public static final String LOCATION_TYPE = "location_type";
	public static final String LOCATION_PROVIDER = "location_provider";	
	public static final String LOCATION_UID = "uid";
	public static final String LOCATION_SPEED = "speed";
	public static final String LOCATION_UPLOAD_FLAG = "upload";
	
	/**
	 * Device rows carry no uid column, so bound devices are shared by all users of the app;
	 * address is the key the update and delete methods match on.
	 */
	public static final String TABLE_DEVICE_NAME = "devices";
	public static final String DEVICE_KEY_NAME = "_id"; 
	public static final String DEVICE_NAME = "name";
	public static final String DEVICE_ADDRESS = "address";
	public static final String DEVICE_ANTI_LOST_STATUS = "anti_lost_status";
	public static final String DEVICE_ANTI_LOST_DISTANCE = "distance";
	public static final String DEVICE_RINGING_TONE_TITLE = "ringing_tone_title";
	public static final String DEVICE_RINGING_TONE = "ringing_tone";
	public static final String DEVICE_FIRMWARE_VERSION = "firmware_version";
	public static final String DEVICE_FIRMWARE_VERSION_CODE = "firmware_code";
	public static final String DEVICE_FIRMWARE_URL = "firmware_url";
	public static final String DEVICE_BOOTLOADER_VERSION = "bootloader_version";
	public static final String DEVICE_BOOTLOADER_VERSION_CODE = "bootloader_code";
	public static final String DEVICE_BOOTLOADER_URL = "bootloader_url";
	
	public static final String TABLE_ALARM_EVENT = "alarms";
	public static final String ALARM_EVENT_NAME = "_id"; 
	public static final String ALARM_EVENT_ID = "event_id";
	public static final String ALARM_EVENT_UID = "uid";
	public static final String ALARM_EVENT = "event";
	public static final String ALARM_EVENT_TIME = "time";
	public static final String ALARM_EVENT_ENABLE_FLAG = "enabled";
	
	/**
	 * Kept in the file's SQLite user version. When it is raised, checkSqlite needs a new case for
	 * the previous value so existing files receive the new columns.
	 */
	private static final int SQLITE_VERSION = 6;
	
	private static final String DB_NAME = "ZalvaZoUserDb.db";

	/**
	 * These statements already contain the columns that checkSqlite adds later, such as upload,
	 * lastTime, the firmware and bootloader columns, and speed. A brand new file gets the full
	 * schema this way and is stamped with SQLITE_VERSION, so no ALTER runs against it.
	 */
	private static final String CREATE_SPORT_TABLE = "CREATE TABLE IF NOT EXISTS sports (_id INTEGER PRIMARY KEY,uid TEXT,distance INTEGER,caloric INTEGER,step INTEGER,sportMode INTEGER,time TEXT,lastTime INTEGER,upload INTEGER DEFAULT 0)";
	private static final String CREATE_VOTE_TABLE ="CREATE TABLE IF NOT EXISTS vote (_id INTEGER PRIMARY KEY,uid TEXT,count INTEGER,time TEXT,upload INTEGER DEFAULT 0)";
	private static final String CREATE_SLEEP_TABLE ="CREATE TABLE IF NOT EXISTS sleeps (_id INTEGER PRIMARY KEY,uid TEXT,turn INTEGER,caloric INTEGER,sleepMode INTEGER,time TEXT,upload INTEGER DEFAULT 0)";
	private static final String CREATE_SLEEP_TIME_TABLE ="CREATE TABLE IF NOT EXISTS sleeptime (_id INTEGER PRIMARY KEY,uid TEXT,lightTime TEXT,deepTime TEXT,time TEXT )";
	private static final String CREATE_LOCATION_TABLE = "CREATE TABLE IF NOT EXISTS location (_id INTEGER PRIMARY KEY,uid TEXT,latitude INTEGER,longitude INTEGER,accuracy INTEGER,time TEXT,address TEXT,location_type TEXT,location_provider TEXT,speed INTEGER,upload INTEGER DEFAULT 0)";
	private static final String CREATE_DEVICE_TABLE = "CREATE TABLE IF NOT EXISTS devices (_id INTEGER PRIMARY KEY,name TEXT,address TEXT,anti_lost_status INTEGER,distance INTEGER,ringing_tone_title TEXT,ringing_tone TEXT,firmware_version TEXT,firmware_code INTEGER,firmware_url TEXT,bootloader_version TEXT,bootloader_code INTEGER,bootloader_url TEXT)";	
	private static final String CREATE_HEART_RATE_TABLE = "CREATE TABLE IF NOT EXISTS heart_rate (_id INTEGER PRIMARY KEY,uid TEXT,bpm INTEGER,time TEXT,upload INTEGER DEFAULT 0)";
	private static final String CREATE_HEART_RATE_TEMP_TABLE = "CREATE TABLE IF NOT EXISTS temp_heart_rate (_id INTEGER PRIMARY KEY,uid TEXT,bpm INTEGER,time TEXT,upload INTEGER DEFAULT 0)";
	private static final String CREATE_SPORT_TEMP_TABLE = "CREATE TABLE IF NOT EXISTS temp_sports (_id INTEGER PRIMARY KEY,uid TEXT,distance INTEGER,caloric INTEGER,step INTEGER,sportMode INTEGER,time TEXT,lastTime INTEGER,upload INTEGER DEFAULT 0)";
	private static final String CREATE_VOTE_TEMP_TABLE ="CREATE TABLE IF NOT EXISTS temp_vote (_id INTEGER PRIMARY KEY,uid TEXT,count INTEGER,time TEXT,upload INTEGER DEFAULT 0)";
	private static final String CREATE_SLEEP_TEMP_TABLE ="CREATE TABLE IF NOT EXISTS temp_sleeps (_id INTEGER PRIMARY KEY,uid TEXT,turn INTEGER,caloric INTEGER,sleepMode INTEGER,time TEXT,upload INTEGER DEFAULT 0)";
	private static final String CREATE_ALARM_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS alarms (_id INTEGER PRIMARY KEY,event_id INTEGER,uid TEXT,event TEXT,time TEXT,enabled INTEGER DEFAULT 0)";
	
	/**
	 * Only the application context is held, so the shared instance does not keep an activity
	 * alive. The database is opened before appServerManager is set. The cast requires the
	 * application object to be an AppApplication.
	 */
	private SqliteHelper(Context context) {
		mContext = context.getApplicationContext();
		mDbPath = AppUtils.getAppConfigFilePath(context, "ZalvaZoDb");
		createOrOpenDb();
		appServerManager = AppServerManager.getInstance((AppApplication)context.getApplicationContext());
	}

	/**
	 * Returns null until getInstance has run once; it never opens the database.
	 */
	public static SqliteHelper peekInstance() {
		return mInstance;
	}

	/**
	 * The context passed on the first call decides the database path; contexts passed on later
	 * calls are ignored.
	 */
	public static SqliteHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SqliteHelper(context);
		}
		return mInstance;
	}

	/**
	 * Returns the schema version this code expects, not the version stored in the open file.
	 */
	public int getDbVersion() {
		return SQLITE_VERSION;
	}

	/**
	 * The folder must exist before openOrCreateDatabase is given a full path inside it.
	 */
	private void createOrOpenDb() {
		File folder = new File(mDbPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		boolean isFirstCreate = false;

		// File existence is checked before opening, because opening creates the file and would
		// hide that it is new.
		File file = new File(mDbPath + File.separator + DB_NAME);
		if(file == null || !file.exists()) {
			isFirstCreate = true;
		}

		sqliteDb = mContext.openOrCreateDatabase(mDbPath + File.separator + DB_NAME,Context.MODE_PRIVATE,null);
		
		
		// IF NOT EXISTS lets these run on every start without harming existing tables or data.
		sqliteDb.execSQL(CREATE_SPORT_TABLE);
		sqliteDb.execSQL(CREATE_SLEEP_TABLE);
		sqliteDb.execSQL(CREATE_VOTE_TABLE);
		sqliteDb.execSQL(CREATE_SLEEP_TIME_TABLE);
		sqliteDb.execSQL(CREATE_LOCATION_TABLE);
		sqliteDb.execSQL(CREATE_DEVICE_TABLE);
		sqliteDb.execSQL(CREATE_HEART_RATE_TABLE);		
		sqliteDb.execSQL(CREATE_ALARM_EVENT_TABLE);
		
		// Only a new file is stamped here. For example, a new file reads as version 0, is set to 6
		// here, and checkSqlite then finds nothing to upgrade. An existing file keeps its stored
		// number so checkSqlite can upgrade it.
		if (isFirstCreate) {
			sqliteDb.setVersion(SQLITE_VERSION);
		}
		checkSqlite();
	}

	/**
	 * Upgrades by adding columns in version order. For example, a stored version of 3 runs case 3
	 * (lastTime), case 4 (firmware and bootloader columns) and case 5 (speed), and the version is
	 * then set to 6.
	 */
	private void checkSqlite(){
		int sqlVersion = sqliteDb.getVersion();
		if (sqlVersion < SQLITE_VERSION) {
			Log.i("Test", "----> upgrade sqlite " + sqlVersion);
			// each older version falls through to the following upgrade steps
			switch (sqlVersion) {
			case 0:
			case 1:
				sqliteDb.execSQL("alter TABLE sports add upload integer DEFAULT 0");
				sqliteDb.execSQL("alter TABLE sleeps add upload integer DEFAULT 0");
				sqliteDb.execSQL("alter TABLE vote add upload integer DEFAULT 0");
			case 2:
				sqliteDb.execSQL("alter TABLE heart_rate add upload integer DEFAULT 0");
			case 3:
				sqliteDb.execSQL("alter TABLE sports add lastTime integer DEFAULT 0");
			case 4:	
				sqliteDb.execSQL("alter TABLE devices add firmware_version text");
				sqliteDb.execSQL("alter TABLE devices add firmware_code integer DEFAULT 0");
				sqliteDb.execSQL("alter TABLE devices add firmware_url text");
				
				sqliteDb.execSQL("alter TABLE devices add bootloader_version text");
				sqliteDb.execSQL("alter TABLE devices add bootloader_code integer DEFAULT 0");
				sqliteDb.execSQL("alter TABLE devices add bootloader_url text");
			case 5:	
				sqliteDb.execSQL("alter TABLE location add speed integer DEFAULT 0");
			default:
				break;
			}
			// Runs only after every ALTER succeeds. If an ALTER throws, the stored version stays
			// unchanged.
			sqliteDb.setVersion(SQLITE_VERSION);
		}
	}
	/**
	 * Because the field is not cleared, a later call on this instance still passes the null
	 * checks.
	 */
	public void closeDb() {
		if (sqliteDb != null) {
			sqliteDb.close();
		}
	}

	/**
	 * The uid argument is not used. time is treated as a prefix, so passing only the date part of
	 * the stored format returns all of that day's rows in time order. The caller must close the
	 * cursor.
	 */
	public Cursor querySportsTable(String uid, String time) {
		if (sqliteDb == null) {
			return null;
		}
		String currentUserId = appServerManager.getUserId();

		return sqliteDb.rawQuery("SELECT * FROM "+ TABLE_SPORT_NAME+" WHERE uid=? AND time LIKE ? ORDER BY time",new String[] {currentUserId+"",time+"%"}); 
	}
	/**
	 * Moves the current user's rows with exactly this time to the uid "100000", which removes them
	 * from every query that filters on the current user.
	 */
	public void updateSportsTable(String time) {
		if (sqliteDb == null) {
			return ;
		}
		String uid = appServerManager.getUserId();

		sqliteDb.execSQL("UPDATE "+TABLE_SPORT_NAME+" SET uid=? WHERE uid=? AND time=?",new String[] {"100000",uid+"",time});
	}
	/**
	 * Not filtered by user: it returns every sport row that is still marked 0, oldest first, for
	 * the upload pass.
	 */
	public Cursor querySportUploadData() {
		Cursor cursor = null;
		if (sqliteDb == null) {
			return cursor;
		}
				
		String[] args = {"0"};

		cursor = sqliteDb.rawQuery("SELECT * FROM "+ TABLE_SPORT_NAME+" WHERE "+ SPORT_UPLOAD_FLAG +"= ? ORDER BY time",args); 

		return cursor;
	}
	public Cursor querySleepUploadData() {
		Cursor cursor = null;
		if (sqliteDb == null) {
			return cursor;
		}
				
		String[] args = {"0"};

		cursor = sqliteDb.rawQuery("SELECT * FROM "+ TABLE_SLEEP_NAME+" WHERE "+ SLEEP_UPLOAD_FLAG +"= ? ORDER BY time",args); 

		return cursor;
	}
	
	/**
	 * id is the _id value from querySportUploadData. Setting the flag to 1 keeps the row out of
	 * later upload queries.
	 */
	public void updateSportUploadFlag(int id){
		if (sqliteDb == null) {
			return;
		}
		
		String[] args = {""+ id};

		sqliteDb.execSQL("UPDATE "+ TABLE_SPORT_NAME+" SET "+ SPORT_UPLOAD_FLAG +"=1 WHERE "+ SPORT_KEY_NAME +"=? ",args); 
	}
	
	public void updateSleepUploadFlag(int id){
		if (sqliteDb == null) {
			return;
		}
		
		String[] args = {""+ id};

		sqliteDb.execSQL("UPDATE "+ TABLE_SLEEP_NAME+" SET "+ SLEEP_UPLOAD_FLAG +"=1 WHERE "+ SLEEP_KEY_NAME +"=? ",args); 
	}
	
	/**
	 * The uid argument is not used. The bounds are compared as text against the stored time
	 * strings.
	 */
	public Cursor querySportsTableRegion(String uid, String startTime,String endTime) {
		if (sqliteDb == null) {
			return null;
		}
		String currentUserId = appServerManager.getUserId();

		return sqliteDb.rawQuery("SELECT * FROM "+ TABLE_SPORT_NAME+" WHERE uid=? AND time BETWEEN ?  AND ? ORDER BY time",new String[] {currentUserId+"",startTime+"%",endTime+"%"}); 
	}
	/**
	 * Same as the two-bound overload, but with no upper limit.
	 */
	public Cursor querySportsTableRegion(String uid, String startTime) {
		if (sqliteDb == null) {
			return null;
		}
		String currentUserId = appServerManager.getUserId();

		return sqliteDb.rawQuery("SELECT * FROM "+ TABLE_SPORT_NAME+" WHERE uid=? AND time>= ? ORDER BY time",new String[] {currentUserId+"",startTime+"%"}); 
	}
	
	/** Removes duplicate sport rows with the same time, keeping the one with the lowest id. */
	public void filterDb(){
		
		// The table is created in the connection's temporary schema and is not emptied between
		// calls.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TEMPORARY TABLE IF NOT EXISTS to_delte (");
		sb.append("time TEXT NOT NULL,");
		sb.append("min_id INTEGER NOT NULL");
		sb.append(")");

		sqliteDb.execSQL(sb.toString());
		
		sb.delete( 0, sb.length());
		// For each time value that occurs more than once, this records the smallest _id. Grouping
		// is by time alone, across all uid values. For example, rows 4 and 9 with the same time
		// give min_id 4, so row 9 is deleted by the next statement.
		sb.append("INSERT INTO to_delte(time,min_id) SELECT time,min(_id) FROM sports GROUP BY time HAVING count(*) > 1");
		sqliteDb.execSQL(sb.toString());
		
		sb.delete( 0, sb.length());
		sb.append("DELETE FROM sports WHERE EXISTS(SELECT * FROM to_delte WHERE to_delte.time = sports.time and to_delte.min_id <> sports._id)");
		sqliteDb.execSQL(sb.toString());
	}
	/**
	 * Matches the current user and the exact time string, not a prefix.
	 */
	private boolean isValueExistSportDb(String time){
		boolean result = false;		
		if (sqliteDb != null){		
			String uid = appServerManager.getUserId();
			String[] args={""+uid, time};
			Cursor cursor = sqliteDb.rawQuery("SELECT * FROM "+ TABLE_SPORT_NAME+" WHERE uid=? AND time=?", args);
			if (cursor != null){
				if (cursor.moveToFirst()){
					result = true;
				}else{
					cursor.close();
				}
			}
		}
		return result;
	}
	private boolean isValueExistSleepDb(String time){
		boolean result = false;		
		if (sqliteDb != null){		
			String uid = appServerManager.getUserId();
			String[] args={""+uid, time};
			Cursor cursor = sqliteDb.rawQuery("SELECT * FROM "+ TABLE_SLEEP_NAME+" WHERE uid=? AND time=?", args);
			if (cursor != null){
				if (cursor.moveToFirst()){
					result = true;
				}else{
					cursor.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * The uid argument is not used. The mode is compared with LIKE so that the 65535 case can pass
	 * "%" through the same query.
	 */
	public Cursor querySleepsTable(String uid, int sleepMode, String time) {
		if (sqliteDb == null) {
			return null;
		}
		String currentUserId = appServerManager.getUserId();
		String[] args;
		
		// 65535 matches every sleep mode
		if(sleepMode == 65535){
			args = new String[]{""+currentUserId, "%", time+'%'};
		}else{
			args = new String[]{""+currentUserId, ""+sleepMode+'%', time+'%'};
		}

		return sqliteDb.rawQuery("SELECT * FROM "+ TABLE_SLEEP_NAME+" WHERE uid=? AND sleepMode LIKE ? AND time LIKE ? ORDER BY time" , args); 
	}
	
	/**
	 * Counts the matching sleep rows and returns the count as a float, or 0 when there is no
	 * database. Because count(*) always yields one row, the else branch only closes the cursor.
	 */
	public float queryTotalCountFromSleepTable(String uid, int sleepMode, String startTime, String endTime) {
		float count = 0;
		if (sqliteDb == null) {
			return count;
		}
		
		String currentUserId = appServerManager.getUserId();
		String[] args;
		
		if(sleepMode == 65535){
			args =  new String[]{""+currentUserId, "%", startTime+"", endTime+'%'};
		}else{
			args =  new String[]{""+currentUserId, ""+sleepMode+'%', startTime+"", endTime+'%'};
		}
		Cursor cursor = sqliteDb.rawQuery("SELECT count(*) AS countNum FROM "+ TABLE_SLEEP_NAME+" WHERE uid = ? AND sleepMode LIKE ? AND time BETWEEN ? AND ? ORDER BY time", args); 
		   
		if (cursor.moveToNext())
		{
			count = cursor.getInt(cursor.getColumnIndex("countNum"));
			cursor.close();
		}else{
			cursor.close();
		}
		
		return count;
	}
	
	/**
	 * Same filter as queryTotalCountFromSleepTable, but it returns the sleepMode and time columns
	 * of the matching rows for the caller to walk and close.
	 */
	public Cursor queryTotalCountFromSleepTableCursor(String uid, int sleepMode, String startTime, String endTime) {
		if (sqliteDb == null) {
			return null;
		}
		
		String currentUserId = appServerManager.getUserId();
		
		String[] args;
		
		if(sleepMode == 65535){
			args = new String[]{""+currentUserId, "%", startTime+"", endTime+'%'};
		}else{
			args = new String[]{""+currentUserId, ""+sleepMode+'%', startTime+'%', endTime+'%'};
		}
		return sqliteDb.rawQuery("SELECT sleepMode,time FROM "+ TABLE_SLEEP_NAME+" WHERE uid = ? AND sleepMode LIKE ? AND time BETWEEN ? AND ? ORDER BY time", args); 
	}
	
	/**
	 * tableName and valueName are placed into the SQL text rather than bound as parameters, so
	 * they must name an existing table and a numeric column in it, for example TABLE_SPORT_NAME
	 * and SPORT_STEP. SQLite's SUM yields NULL when no row matches.
	 */
	public float queryTotalValuesFromTable(String uid, String tableName, String time, String valueName) {
		float value = 0;
		if (sqliteDb == null) {
			return value;
		}
		
		String currentUserId = appServerManager.getUserId();
		Cursor cursor = sqliteDb.rawQuery("SELECT SUM("+valueName+") AS totalValue FROM "+ tableName+ " WHERE uid=? AND time LIKE ? ORDER BY time", new String[]{currentUserId+"",time+"%"}); 

		if (cursor.moveToNext())
		{
			value = cursor.getFloat(cursor.getColumnIndex("totalValue"));
			cursor.close();
		}else{
			cursor.close();
		}
		
		return value;
	}
	/**
	 * Checks the sleeps table, not sleeptime, for any current-user row whose time starts with
	 * time. The uid argument is replaced by the current user id, and a null id or time gives
	 * false.
	 */
	public boolean isTodaySleepTimeExist(String uid, String time){
		boolean result = false;
		uid = appServerManager.getUserId();
		if (sqliteDb != null && uid != null&& time != null){		
			String[] args = {""+uid,""+time+"%"};
			Cursor cursor = sqliteDb.rawQuery("SELECT count(*) AS countNum FROM "+TABLE_SLEEP_NAME+" WHERE uid= ? AND time LIKE ?", args);
			if (cursor != null){				
				if (cursor.moveToNext()){
					int count = cursor.getInt(cursor.getColumnIndex("countNum"));
					cursor.close();
					if (count > 0){					
						result = true;					
					}					
				}else{
					cursor.close();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * count(*) without GROUP BY always returns exactly one row. Once the database is open, this
	 * therefore returns a slot even when nothing matches: counts is then 0 and the time column is
	 * null. When rows do match, the time comes from one of them.
	 */
	public SleepReviewContentFragment.SleepTimeSlot querySleepTableSleepSlot(String uid, String time) {
		
		SleepReviewContentFragment.SleepTimeSlot sleepTimeSlot = null;
		if (sqliteDb == null) {
			return sleepTimeSlot;
		}
		
		String currentUserId = appServerManager.getUserId();

		Cursor cursor = sqliteDb.rawQuery("SELECT sleepMode,time,count(*) AS countNums FROM "+TABLE_SLEEP_NAME+" WHERE uid=? AND time LIKE ? ORDER BY time",new String[]{currentUserId+"",time+"%"});		
		if (cursor.moveToNext())
		{			
			// SleepTimeSlot is a non-static inner class, so an enclosing
			// SleepReviewContentFragment instance has to be created to construct it.
			sleepTimeSlot = (new SleepReviewContentFragment()).new SleepTimeSlot();
			sleepTimeSlot.setTime(time);
			sleepTimeSlot.setCounts(cursor.getInt(cursor.getColumnIndex("countNums")));
			sleepTimeSlot.setSleeepTime(cursor.getString(cursor.getColumnIndex("time")));
			
		}
		cursor.close();
		
		return sleepTimeSlot;
	}
	
	/**
	 * time is in seconds: it is multiplied by 1000L, so a time of 60 becomes 60000 ms before
	 * formatting. The uid argument and sportActureMode are not stored. upload takes its default of
	 * 0 from the schema, so the row is queued for upload.
	 */
	public void insertSportValue(String uid, long time, int step, float distance,float caloric,
			int sportMode,int last_time,int sportActureMode){
		uid  = appServerManager.getUserId();
		if (!StringUtils.isEmpty(uid)){			
			ContentValues values = new ContentValues();
			values.put(SPORT_UID, uid);
			values.put(SPORT_DISTANCE, distance);
			values.put(SPORT_CALORIC, caloric);
			values.put(SPORT_TIME, timeFormat.format(new Date(time *1000L)));
			values.put(SPORT_STEP, step);
			values.put(SPORT_MODE, sportMode);
			values.put(SPORT_LAST_TIME, last_time);
			sqliteDb.insert(TABLE_SPORT_NAME, null, values);
		}
	}
	
	/** Inserts an already uploaded sport record unless a record with the same time exists. */
	public void insertSportValueSql(String uid, String time, int step, Double distance,Double caloric,
			int sportMode,int last_time,int sportActureMode){
		
		if (sqliteDb == null){
			return;
		}	
		
		uid  = appServerManager.getUserId();
		
		if (!StringUtils.isEmpty(uid)){	
		
			// The time arrives already formatted, and this is the same string that is bound again
			// for the NOT EXISTS check.
			String mTime = time;
			
			// The INSERT ... SELECT ... WHERE NOT EXISTS form inserts and checks for duplicates in
			// one statement. The duplicate check compares only the time, not the user. The literal
			// 1 marks the row as already uploaded, so querySportUploadData skips it.
			String sql = "INSERT INTO "+ TABLE_SPORT_NAME + " ("
					+ SPORT_UID +"," + SPORT_DISTANCE +"," + SPORT_CALORIC + "," + SPORT_STEP +","+ SPORT_MODE 
					+"," + SPORT_TIME +"," + SPORT_LAST_TIME +"," + SPORT_UPLOAD_FLAG +") "
					+ "SELECT ?,?,?,?,?,?,?," + 1 
					+ " WHERE NOT EXISTS ("
					+ "SELECT 1 FROM "+ TABLE_SPORT_NAME + " WHERE "+ SPORT_TIME + "=?)";
		
				
		// The order of the arguments must follow the column list, seven values, then the eighth
		// placeholder inside NOT EXISTS.
		sqliteDb.execSQL(sql, new Object[]{uid, distance, caloric, step, sportMode, mTime, last_time, time});
		}
	}
	
	
	/**
	 * Same conversion as insertSportValue: time is in seconds and is formatted into the time text.
	 * upload defaults to 0.
	 */
	public void insertSleepValue(String uid, long time, int turn, float caloric, int sleepMode){
		uid  = appServerManager.getUserId();
		if (!StringUtils.isEmpty(uid)){			
			ContentValues values = new ContentValues();
			values.put(SLEEP_UID, uid);
			values.put(SLEEP_CALORIC, caloric);
			values.put(SLEEP_TIME, timeFormat.format(new Date(time *1000L)));
			values.put(SLEEP_TURN, turn);
			values.put(SLEEP_MODE, sleepMode);
			sqliteDb.insert(TABLE_SLEEP_NAME, null, values);
		}
	}

	/**
	 * time is in seconds; the row gets the current user id and upload 0 from the schema default.
	 */
	public void insertVoteValue(String uid, long time, int count){
		uid  = appServerManager.getUserId();
		if (!StringUtils.isEmpty(uid)){			
			ContentValues values = new ContentValues();
			values.put(VOTE_UID, uid);
			values.put(VOTE_COUNT, count);
			values.put(VOTE_TIME, timeFormat.format(new Date(time *1000L)));
			sqliteDb.insert(TABLE_VOTE_NAME, null, values);
		}
	}
	
	/**
	 * time is in seconds; the row is stored with upload 0, so queryHeartRateUploadData picks it
	 * up.
	 */
	public void insertHeartRateValue(String uid, long time, int bpm){
		uid  = appServerManager.getUserId();
		if (!StringUtils.isEmpty(uid)){			
			ContentValues values = new ContentValues();
			values.put(HEART_RATE_UID, uid);
			values.put(HEART_RATE_BPM, bpm);
			values.put(HEART_RATE_TIME, timeFormat.format(new Date(time*1000L)));
			sqliteDb.insert(TABLE_HEART_RATE, null, values);
		}
	}
	
	/** Inserts a heart rate record unless a record with the same time exists. */
	public void insertHeartRateValueSql(String uid, long time, int bpm){
		
		if (sqliteDb == null){
			return;
		}		
		
		uid  = appServerManager.getUserId();
		
		if (!StringUtils.isEmpty(uid)){		
		
			// The same formatted string fills the time column and the NOT EXISTS comparison. The
			// duplicate check is by time only, across all users.
			String mTime = timeFormat.format(new Date(time*1000L));
			String mQueryTime = timeFormat.format(new Date(time*1000L));
			
			// Unlike insertSportValueSql, the literal 0 leaves the row marked for upload.
			String sql = "INSERT INTO "+ TABLE_HEART_RATE + " ("
					+ HEART_RATE_UID +"," + HEART_RATE_BPM +"," + HEART_RATE_TIME +"," + HEART_RATE_UPLOAD_FLAG +") "
					+ "SELECT ?,?,?," + 0 
					+ " WHERE NOT EXISTS ("
					+ "SELECT 1 FROM "+ TABLE_HEART_RATE + " WHERE "+ HEART_RATE_TIME + "=?)";
		
				
		sqliteDb.execSQL(sql, new Object[]{uid, bpm, mTime, mQueryTime});
		}
	}


	/**
	 * The uid argument is not used. time is a prefix match, and the rows come back in time order
	 * for the caller to close.
	 */
	public Cursor queryHeartRateTable(String uid, String time) {
		if (sqliteDb == null) {
			return null;
		}
		
		String currentUserId = appServerManager.getUserId();
		return sqliteDb.rawQuery("SELECT * FROM "+ TABLE_HEART_RATE+" WHERE uid=? AND time LIKE ? ORDER BY time", new String[]{currentUserId+"",time+"%"}); 
	}
	
	public Cursor queryHeartRateUploadData() {
		Cursor cursor = null;
		if (sqliteDb == null) {
			return cursor;
		}
				
		String[] args = {"0"};

		cursor = sqliteDb.rawQuery("SELECT * FROM "+ TABLE_HEART_RATE+" WHERE "+ HEART_RATE_UPLOAD_FLAG +"= ? ORDER BY time",args); 

		return cursor;
	}
	/**
	 * id is an _id value from queryHeartRateUploadData.
	 */
	public void updateHeartRateUploadFlag(int id){
		if (sqliteDb == null) {
			return;
		}
		
		String[] args = {""+ id};

		sqliteDb.execSQL("UPDATE "+ TABLE_HEART_RATE+" SET "+ HEART_RATE_UPLOAD_FLAG +"=1 WHERE "+ HEART_RATE_NAME +"=? ",args); 
	}
	
	/**
	 * time is matched exactly here, not as a prefix.
	 */
	public Cursor queryTimesFromSleepTimeTable(String uid, String time){
		String currentUserId = appServerManager.getUserId();
		if (sqliteDb == null) {
			return null;
		}		
		return sqliteDb.rawQuery("SELECT * FROM "+ TABLE_SLEEP_TIME_NAME+" WHERE uid= ? AND time=?", new String[]{currentUserId+"",time});
	}
	/**
	 * Matches the time key exactly for the current user. The uid argument is not used.
	 */
	public boolean isSleepTimeExist(String uid, String time){
		boolean result = false;
		String currentUserId = appServerManager.getUserId();
		if (sqliteDb != null){			
			Cursor cursor = sqliteDb.rawQuery("SELECT count(*) AS countNum FROM "+TABLE_SLEEP_TIME_NAME+" WHERE uid= ? AND time=?", new String[]{currentUserId+"",time});
			if (cursor != null){				
				if (cursor.moveToNext()){
					int count = cursor.getInt(cursor.getColumnIndex("countNum"));
					cursor.close();
					if (count > 0){					
						result = true;					
					}					
				}
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Inserts or updates: it counts the rows for the current user and the index key, inserts one
	 * when the count is 0, and otherwise overwrites the light and deep totals. index is stored in
	 * the time column, and the long totals go into TEXT columns.
	 */
	public void insertSleepTimeValue (String uid, String index, long lightTime, long deepTime){
		String currentUserId = appServerManager.getUserId();
		if (sqliteDb != null && !StringUtils.isEmpty(currentUserId)){	
			
			Cursor cursor = sqliteDb.rawQuery("SELECT count(*) AS countNum FROM "+TABLE_SLEEP_TIME_NAME+" WHERE uid= ? AND time=?",new String[]{currentUserId, index});
			if (cursor != null){
				if (cursor.moveToNext()){
					int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
					cursor.close();
					if (countNum == 0){
						ContentValues values = new ContentValues();
						values.put(SLEEP_TIME_UID, currentUserId);
						values.put(SLEEP_TIME_LIGHT, lightTime);
						values.put(SLEEP_TIME_DEEP, deepTime);
						values.put(SLEEP_TIME_TIME, index);
						sqliteDb.insert(TABLE_SLEEP_TIME_NAME, null, values);
					}else{
						sqliteDb.execSQL("UPDATE "+ TABLE_SLEEP_TIME_NAME+" SET "+ SLEEP_TIME_LIGHT +"=? ,"
								+ SLEEP_TIME_DEEP + "=? WHERE "+ SLEEP_TIME_UID +"=? AND "
								+ SLEEP_TIME_TIME + "=?",
								new String[]{""+ lightTime, ""+deepTime,currentUserId,index}); 
					
					}
				}
			}		
		}
	}
	
	/**
	 * Unlike the other inserts, mapLocation.getTime() is formatted directly as milliseconds
	 * without multiplying by 1000. Type and provider are stored as their toString text.
	 */
	public void insertLocationValue(String uid,MapLocation mapLocation){
		uid = appServerManager.getUserId();
	
		if (!StringUtils.isEmpty(uid)){			
			ContentValues values = new ContentValues();
			values.put(LOCATION_UID, uid);
			values.put(LOCATION_LATITUDE, mapLocation.getLatitude());
			values.put(LOCATION_LONGITUDE, mapLocation.getLongitude());
			values.put(LOCATION_ACCURACY, mapLocation.getAccuracy());
			values.put(LOCATION_TIME, timeFormat.format(new Date(mapLocation.getTime())));
			values.put(LOCATION_TYPE, mapLocation.getLocationType().toString());
			values.put(LOCATION_PROVIDER, mapLocation.getMapProvider().toString());
			values.put(LOCATION_ADDRESS, mapLocation.getAddress());
			values.put(LOCATION_SPEED, mapLocation.getSpeed());
			
			
			sqliteDb.insert(TABLE_LOCATION_NAME, null, values);
		}	
		
	}
	
	public Cursor queryLocationUploadData() {
		Cursor cursor = null;
		if (sqliteDb == null) {
			return cursor;
		}
				
		String[] args = {"0"};

		cursor = sqliteDb.rawQuery("SELECT * FROM "+ TABLE_LOCATION_NAME+" WHERE "+ LOCATION_UPLOAD_FLAG +"= ? ORDER BY time",args); 

		return cursor;
	}
	public void updateLocationUploadFlag(int id){
		if (sqliteDb == null) {
			return;
		}
		
		String[] args = {""+ id};

		sqliteDb.execSQL("UPDATE "+ TABLE_LOCATION_NAME+" SET "+ LOCATION_UPLOAD_FLAG +"=1 WHERE "+ LOCATION_KEY_NAME +"=? ",args); 
	}
		
	/**
	 * Takes the current user's row with the highest _id, which is the one inserted most recently,
	 * not necessarily the one with the latest time. Only latitude and longitude are copied into
	 * the result; null means no row, no database or no user id.
	 */
	public MapLocation getLatestLocation(String uid){
		
		MapLocation mapLocation = null;
		String currentUserId = appServerManager.getUserId();
		if (sqliteDb != null && currentUserId != null){			
			Cursor cursor = sqliteDb.rawQuery("SELECT * FROM "+TABLE_LOCATION_NAME+" WHERE uid=? ORDER BY "+LOCATION_KEY_NAME+" DESC LIMIT 1", new String[]{currentUserId});
			if (cursor != null){				
				if (cursor.moveToNext()){
					mapLocation = new MapLocation();
					mapLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
					mapLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
				}
				cursor.close();
			}
		}
		return mapLocation;
	}
	
	/**
	 * The uid argument is not used. Returns null when there is no database; otherwise the current
	 * user's locations whose time starts with time, in time order.
	 */
	public Cursor queryLocationDatas(String uid, String time){
		Cursor cursor = null;
		
		String currentUserId = appServerManager.getUserId();
		if (sqliteDb != null){
			cursor = sqliteDb.rawQuery("SELECT * FROM "+TABLE_LOCATION_NAME+" WHERE uid=? AND time LIKE ? ORDER BY time", new String[]{currentUserId+"",time+"%"});
		}
		
		return cursor;
	}
	
	/**
	 * True when at least one current-user location row has a time starting with time.
	 */
	public boolean hasTrackDatas(String uid, String time){
		boolean result = false;
		String currentUserId = appServerManager.getUserId();
		if (sqliteDb != null){
			Cursor cursor = sqliteDb.rawQuery("SELECT count(*) AS countNum FROM "+TABLE_LOCATION_NAME+" WHERE uid=? AND time LIKE ?", new String[]{currentUserId+"",time+"%"});
			
			if (cursor != null){				
				if (cursor.moveToNext()){
					int count = cursor.getInt(cursor.getColumnIndex("countNum"));
					if (count > 0){
						result = true;
						cursor.close();
					}else{
						cursor.close();
					}
					
				}
				else{
					cursor.close();
				}
			}
		}
		return result;
	}
	
	/**
	 * Counts device rows for all users, because the devices table has no uid column.
	 */
	public boolean hasBoundDevices(){
		boolean result = false;
		if (sqliteDb == null){
			return result;
		}
		
		Cursor cursor = sqliteDb.rawQuery("SELECT count(*) AS countNum FROM "+TABLE_DEVICE_NAME, null);
		if (cursor != null){				
			if (cursor.moveToNext()){
				int count = cursor.getInt(cursor.getColumnIndex("countNum"));
				if (count > 0){
					result = true;
				}
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Exact match on address; false when there is no database.
	 */
	public boolean isDeviceBound(String address){
		boolean result = false;
		if (sqliteDb == null){
			return result;
		}
		
		Cursor cursor = sqliteDb.rawQuery("SELECT count(*) AS countNum FROM "+TABLE_DEVICE_NAME+" WHERE "+DEVICE_ADDRESS + "= ?", new String[]{address});
		if (cursor != null){				
			if (cursor.moveToNext()){
				int count = cursor.getInt(cursor.getColumnIndex("countNum"));
				if (count > 0){
					result = true;
				}
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Loads every bound device and returns the first one whose address equals address, or null
	 * when none does.
	 */
	public Device getDeviceByAddress(String address){
		List<Device> devices = getBoundDevice();
		if (devices != null){
			for(Device d:devices){
				if (d.getAddress().equals(address)){
					return d;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null only when there is no database; otherwise a list that is empty when no device
	 * is bound. Columns added by upgrades come back as null text or 0 on rows that never set them.
	 */
	public List<Device> getBoundDevice(){
		List<Device> mDevices = null;
		
		if (sqliteDb == null){
			return mDevices;
		}
		
		Cursor cursor = sqliteDb.rawQuery("SELECT * FROM "+TABLE_DEVICE_NAME+" ", null);
		
		mDevices = new ArrayList<Device>();
		if (cursor != null){				
			while (cursor.moveToNext()){
				Device device = new Device();
				device.setAddress(cursor.getString(cursor.getColumnIndex(DEVICE_ADDRESS)));
				device.setName(cursor.getString(cursor.getColumnIndex(DEVICE_NAME)));
				device.setAntiLostStatus(cursor.getInt(cursor.getColumnIndex(DEVICE_ANTI_LOST_STATUS)));
				device.setDistance(cursor.getInt(cursor.getColumnIndex(DEVICE_ANTI_LOST_DISTANCE)));
				device.setRingToneTitle(cursor.getString(cursor.getColumnIndex(DEVICE_RINGING_TONE_TITLE)));
				device.setRingToneUriStr(cursor.getString(cursor.getColumnIndex(DEVICE_RINGING_TONE)));	
				device.setFirmwareVersion(cursor.getString(cursor.getColumnIndex(DEVICE_FIRMWARE_VERSION)));
				device.setFirmwareVersionCode(cursor.getInt(cursor.getColumnIndex(DEVICE_FIRMWARE_VERSION_CODE)));
				device.setFirmwareUrl(cursor.getString(cursor.getColumnIndex(DEVICE_FIRMWARE_URL)));
				device.setBootloaderVersion(cursor.getString(cursor.getColumnIndex(DEVICE_BOOTLOADER_VERSION)));
				device.setBootloaderVersionCode(cursor.getInt(cursor.getColumnIndex(DEVICE_BOOTLOADER_VERSION_CODE)));
				device.setBootloaderUrl(cursor.getString(cursor.getColumnIndex(DEVICE_BOOTLOADER_URL)));
							
				mDevices.add(device);
			}
		
			cursor.close();
		}
		
		return mDevices;
	}
	
	/**
	 * No duplicate check is made, so inserting the same event id twice gives two rows, and
	 * deleteAlarmEvent removes both. enabled is stored as 1 or 0.
	 */
	public void insertAlarmEventValue(String uid, AlarmEvent alarmEvent){
		uid = appServerManager.getUserId();
		if (!StringUtils.isEmpty(uid)){			
			ContentValues values = new ContentValues();
			values.put(ALARM_EVENT_UID, uid);
			values.put(ALARM_EVENT, alarmEvent.getEvent());
			values.put(ALARM_EVENT_TIME, alarmEvent.getTime());
			values.put(ALARM_EVENT_ID, alarmEvent.getEventId());
			values.put(ALARM_EVENT_ENABLE_FLAG, alarmEvent.isEnabled()?1:0);
			sqliteDb.insert(TABLE_ALARM_EVENT, null, values);
		}
	}
	
	/**
	 * Deletes only the current user's rows with this event id.
	 */
	public void deleteAlarmEvent(int eventId){
		if (sqliteDb == null) {
			return;
		}
		String uid = appServerManager.getUserId();
		if (!StringUtils.isEmpty(uid)){			
			sqliteDb.execSQL("DELETE FROM "+TABLE_ALARM_EVENT+" WHERE uid=? AND event_id=?", new String[]{uid, ""+eventId});
		}
	}
	
	/**
	 * Returns null when there is no database or no user id; otherwise a possibly empty list. Any
	 * non-zero enabled value reads as true.
	 */
	public List<AlarmEvent> getAlarmEvent(String uid){
		List<AlarmEvent> mAlarmEvents = null;
		uid = appServerManager.getUserId();
		if (sqliteDb != null && uid != null){
			Cursor cursor = sqliteDb.rawQuery("SELECT * FROM "+TABLE_ALARM_EVENT+" WHERE uid=?", new String[]{uid});
			if (cursor != null){
				mAlarmEvents = new ArrayList<AlarmEvent>();
				while (cursor.moveToNext()){
					AlarmEvent alarmEvent = new AlarmEvent();
					alarmEvent.setEvent(cursor.getString(cursor.getColumnIndex(ALARM_EVENT)));
					alarmEvent.setTime(cursor.getString(cursor.getColumnIndex(ALARM_EVENT_TIME)));
					alarmEvent.setUid(uid);
					alarmEvent.setEventId(cursor.getInt(cursor.getColumnIndex(ALARM_EVENT_ID)));
					alarmEvent.setEnabled(cursor.getInt(cursor.getColumnIndex(ALARM_EVENT_ENABLE_FLAG)) == 0?false:true);
					mAlarmEvents.add(alarmEvent);
				}
			
				cursor.close();
			}
		}
		
		return mAlarmEvents;
	}
	
	/**
	 * Rewrites name, distance and both ringtone fields of the row with this address. If the
	 * address is not bound, no row changes.
	 */
	public void updateDeviceInfo(String address, String name, int distance, String ringToneUri, String ringToneTitle){
		if (sqliteDb != null){
			sqliteDb.execSQL("UPDATE "+TABLE_DEVICE_NAME+" SET "+ DEVICE_NAME + "=?," +DEVICE_ANTI_LOST_DISTANCE 
					+ "=?," + DEVICE_RINGING_TONE + "=?," + DEVICE_RINGING_TONE_TITLE + "=? WHERE " 
					+ DEVICE_ADDRESS + "=?", new String[]{name, ""+distance, ringToneUri, ringToneTitle, address});
		}
	}
	
	/**
	 * The status is bound as text and stored in an INTEGER column.
	 */
	public void updateDeviceAntiLostEnable(String address, int antiLost){
		if (sqliteDb != null){
			sqliteDb.execSQL("UPDATE "+TABLE_DEVICE_NAME+" SET "+ DEVICE_ANTI_LOST_STATUS + "=? WHERE " 
					+ DEVICE_ADDRESS + "=?", new String[]{""+antiLost, address});
		}
	}
	
	/**
	 * versionCode is passed as text; the INTEGER column affinity stores it as a number.
	 */
	public void updateDeviceFirmwareVersion(String address, String version, String url, int versionCode){
		if (sqliteDb != null){
			sqliteDb.execSQL("UPDATE "+TABLE_DEVICE_NAME+" SET "+ DEVICE_FIRMWARE_VERSION + "=?,"  
					+ DEVICE_FIRMWARE_URL + "=?," + DEVICE_FIRMWARE_VERSION_CODE + "=? WHERE " 
					+ DEVICE_ADDRESS + "=?", new String[]{version, url, versionCode+"", address});
		}
	}
	
	/**
	 * Same as updateDeviceFirmwareVersion, but for the bootloader columns.
	 */
	public void updateDeviceBootloaderVersion(String address, String version, String url, int versionCode){
		if (sqliteDb != null){
			sqliteDb.execSQL("UPDATE "+TABLE_DEVICE_NAME+" SET "+ DEVICE_BOOTLOADER_VERSION + "=?,"  
					+ DEVICE_BOOTLOADER_URL + "=?," + DEVICE_BOOTLOADER_VERSION_CODE + "=? WHERE " 
					+ DEVICE_ADDRESS + "=?", new String[]{version, url, versionCode+"", address});
		}
	}
	
	/**
	 * Deletes by exact address; an unknown address changes nothing.
	 */
	public void deleteDevice(String address){
		if (sqliteDb != null){
			sqliteDb.execSQL("DELETE FROM "+TABLE_DEVICE_NAME+" WHERE "+ DEVICE_ADDRESS + "=?", new String[]{address});
		}
	}
	
	/**
	 * isDeviceBound makes this a no-op for an address that is already stored. A new row starts
	 * with anti-lost status 2 and ringtone title "default", and the firmware and bootloader
	 * columns start as NULL.
	 */
	public void insertDevice(String name, String address, int distance){
		if (!isDeviceBound(address)){
			ContentValues values = new ContentValues();
			values.put(DEVICE_NAME, name);
			values.put(DEVICE_ADDRESS, address);
			values.put(DEVICE_ANTI_LOST_STATUS, 2);
			values.put(DEVICE_ANTI_LOST_DISTANCE, distance);
			values.put(DEVICE_RINGING_TONE_TITLE, "default");
			sqliteDb.insert(TABLE_DEVICE_NAME, null, values);
		}
	}

	/**
	 * Like the two-argument overload, but it also requires lastTime to equal lastTime exactly.
	 */
	public Cursor querySportsTable(String uid, String time, String lastTime) {
		if (sqliteDb == null) {
			return null;
		}
		String currentUserId = appServerManager.getUserId();

		return sqliteDb.rawQuery("SELECT * FROM "+ TABLE_SPORT_NAME+" WHERE uid=? AND lastTime=? AND time LIKE ? ORDER BY time",new String[] {currentUserId+"",lastTime,time+"%"}); 
	}

	/**
	 * Both bounds are exclusive text comparisons, so a row whose time equals start_time or
	 * end_time is not counted. Returns 0 when there is no database.
	 */
	public int querySportsBwteen(String uid, String start_time,String end_time) {

		int step =0;
		if (sqliteDb == null) {
			return step;
		}
		String currentUserId = appServerManager.getUserId();

		Cursor cur = sqliteDb.rawQuery("SELECT sum(step) FROM "
				+ TABLE_SPORT_NAME + " WHERE uid=? AND time > ? and time < ? ORDER BY time", new String[] { currentUserId + "",start_time, end_time });
		if(cur.moveToFirst()){
			step=cur.getInt(0);
		}
		cur.close();
		
		return step;
	}

}
