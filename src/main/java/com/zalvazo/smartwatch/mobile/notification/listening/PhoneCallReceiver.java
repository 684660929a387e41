/*
 * Turns phone-state changes into an in-app broadcast: ringing adds the caller's number, idle sends
 * it without one, and any other state is dropped.
 */
package com.zalvazo.smartwatch.mobile.notification.listening;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zalvazo.smartwatch.mobile.core.service.SmartWatchCoreService;

/**
 * Tells the core service of a ringing call (with its number) and of its end (no number).
 */
public class PhoneCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		Intent call = new Intent(SmartWatchCoreService.NOTIFICATION_CALL_ACTION);
		call.setPackage(context.getPackageName());
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			// The number is passed on as the intent gives it, null included.
			call.putExtra("call_number", intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
		} else if (!TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			// Off-hook and unknown states send nothing.
			return;
		}
		context.sendBroadcast(call);
	}
}
