/*
 * Relays an alarm broadcast inside the app. When triggered, it reads the event text, time and id
 * from the extras named by EVENT, EVENT_TIME and EVENT_ID. It then resends them under the same
 * keys with a fixed alarm-notification action.
 */
package com.zalvazo.smartwatch.mobile.notification.listening;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBradcastRecevier extends BroadcastReceiver {

	final static public String ACTION="LY.SmartWatch.Almarm.Setting.Action";
	
	final static public String EVENT="event";
	final static public String EVENT_TIME="event_time";
	final static public String EVENT_ID="event_id";
	
	NotificationManager mNM;
	@Override
	public void onReceive(Context context, Intent intent) {
		mNM=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		String content=intent.getStringExtra(EVENT);
		String time=intent.getStringExtra(EVENT_TIME);
		String id=intent.getStringExtra(EVENT_ID);
		// setPackage limits delivery to receivers in this app's own package, so other apps never
		// see the event text.
		Intent alarmIntent=new Intent("com.zalvazo.smartwatch.mobile.alarm.notification");
		alarmIntent.setPackage(context.getPackageName());
		alarmIntent.putExtra(EVENT, content);
		alarmIntent.putExtra(EVENT_TIME, time);
		alarmIntent.putExtra(EVENT_ID, id);
		context.sendBroadcast(alarmIntent);
	}

}
