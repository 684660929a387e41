/*
 * Reads the title and text of each posted notification and rebroadcasts them inside the app;
 * removals are ignored.
 */
package com.zalvazo.smartwatch.mobile.notification.listening;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.zalvazo.smartwatch.mobile.core.service.SmartWatchCoreService;

/**
 * Hands each notification another app posts (IM, e-mail) to the core service, which forwards it
 * to the watch when its switch is on.
 */
public class NLService extends NotificationListenerService {
	private static final String TAG = "NLService";

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Notification notification = sbn.getNotification();
		Bundle extras = notification.extras;
		// Extras can be null, in which case the title stays null and is sent as an empty string.
		CharSequence title = extras == null ? null : extras.getCharSequence(Notification.EXTRA_TITLE);
		// The ticker text comes first; the body text is only a fallback when no ticker is set.
		CharSequence text = notification.tickerText;
		if (text == null && extras != null) {
			text = extras.getCharSequence(Notification.EXTRA_TEXT);
		}
		Log.i(TAG, "posted by " + sbn.getPackageName());
		Intent intent = new Intent(SmartWatchCoreService.NOTIFICATION_MSG_ACTION);
		// Limiting the broadcast to this package keeps other apps from receiving it.
		intent.setPackage(getPackageName());
		intent.putExtra("package_name", sbn.getPackageName());
		intent.putExtra("title_text", title == null ? "" : title.toString());
		intent.putExtra("ticker_text", text == null ? "" : text.toString());
		sendBroadcast(intent);
	}

	/**
	 * Removal is not passed on to the core service.
	 */
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}
}
