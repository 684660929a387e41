/*
 * Joins the parts of a received SMS into one body and rebroadcasts it with the sender inside the
 * app.
 */
package com.zalvazo.smartwatch.mobile.notification.listening;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.zalvazo.smartwatch.mobile.core.service.SmartWatchCoreService;

/**
 * Tells the core service of each received SMS: its sender and its text.
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		// Nothing is sent when the intent carries no message parts.
		if (messages == null || messages.length == 0) {
			return;
		}
		StringBuilder body = new StringBuilder();
		// Appending the parts in order rebuilds a long message, e.g. parts of 153 and 40
		// characters give 193.
		for (SmsMessage message : messages) {
			body.append(message.getMessageBody());
		}
		Intent sms = new Intent(SmartWatchCoreService.NOTIFICATION_SMS_ACTION);
		sms.setPackage(context.getPackageName());
		// The first part's sender stands for the whole message.
		sms.putExtra("sms_number", messages[0].getOriginatingAddress());
		sms.putExtra("sms_body", body.toString());
		context.sendBroadcast(sms);
	}
}
