/*
 * Schedules work with AlarmManager through one shared instance: a repeating wake-up alarm that
 * starts UploadService, and one-shot reminder broadcasts keyed by an integer id.
 * startAlarmUploadProcess and stopAlarmUploadProcess act on the same stored PendingIntent, and
 * deleteAlarm cancels what addAlarm set by rebuilding a matching broadcast with the same id.
 */
package com.zalvazo.smartwristband.TaskManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zalvazo.smartwatch.mobile.common.TimeUtils;

public class TaskManager {
	/**
	 * Repeat interval in milliseconds: 1000 * 60 * 5 = 300000, five minutes.
	 */
	private static final int ALARM_WAKEUP_TIME = 1000 * 60 * 5;
	private static TaskManager mInstance;
	private Context mContext;
	private PendingIntent mPendingIntent;
	
	private TaskManager(Context context){
		mContext = context;
		mPendingIntent = PendingIntent.getService(mContext, 0, new Intent(mContext, UploadService.class), 0);
	}
	
	/**
	 * The first caller's context is kept for the life of the instance; contexts passed in later
	 * calls are ignored.
	 */
	public static TaskManager getInstance(Context context) {
		if( mInstance == null){
			mInstance = new TaskManager(context);
		}
		
		return mInstance;
	}
	
	public void startAlarmUploadProcess() {

		AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// The first upload fires 60000 ms after now on the elapsed-time clock, which keeps
		// counting in deep sleep and ignores wall-clock changes, then repeats every five minutes.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				SystemClock.elapsedRealtime() + 1000 * 60,
				ALARM_WAKEUP_TIME,
				mPendingIntent);

	}
	
	public void stopAlarmUploadProcess(){
    	AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    	am.cancel(mPendingIntent);
	}
    
    public void addAlarm(int id, String remindTimeStr, String remindHashCode)
    {

    	AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

    	Intent intent = new Intent("LY.SmartWatch.Almarm.Setting.Action");
    	intent.putExtra("event", remindHashCode);
    	intent.putExtra("event_time", remindTimeStr);
    	intent.putExtra("event_id", ""+id);

    	// The id is the request code, so reminders with different ids get separate PendingIntents,
    	// while setting one with an id already in use replaces that earlier alarm.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, id, intent, 0);
    	am.set(AlarmManager.RTC_WAKEUP, TimeUtils.getTimeTrigger(remindTimeStr), pendingIntent);

    }
    
    public void deleteAlarm(int id, String remindTimeStr, String remindHashCode) {
    	AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    	
    	Intent intent = new Intent("LY.SmartWatch.Almarm.Setting.Action");
    	intent.putExtra("event", remindHashCode);
    	intent.putExtra("event_time", remindTimeStr);
    	intent.putExtra("event_id", ""+id);

    	// PendingIntent matching compares action and request code but not extras, so only the id
    	// must equal the one given to addAlarm for cancel to find the alarm.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, id, intent, 0);
    	am.cancel(pendingIntent);
    }

}
