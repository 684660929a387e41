// Stand-in for Baidu push's PushManager (not served by any registry): the service is not rebuilt;
// startWork answers with a bind result for this install (ids made from the package and key); no message follows.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class PushManager {

	private static final String TAG = "PushManager";

	public static void startWork(Context context, int loginType, String apiKey) {
		Intent bind = new Intent("com.baidu.android.pushservice.action.RECEIVE");
		bind.setPackage(context.getPackageName());
		bind.putExtra("error_msg", 0);
		bind.putExtra("app_id", apiKey);
		bind.putExtra("user_id", Integer.toHexString((context.getPackageName() + apiKey).hashCode()));
		bind.putExtra("channel_id", String.valueOf(Math.abs((long) (apiKey + context.getPackageName()).hashCode())));
		bind.putExtra("request_id", String.valueOf(System.currentTimeMillis()));
		context.sendBroadcast(bind);
	}

	public static void stopWork(Context context) {
	}

	public static void setTags(Context context, List<String> tags) {
		Log.d(TAG, "tags not set " + tags);
	}

	public static void delTags(Context context, List<String> tags) {
		Log.d(TAG, "tags not deleted " + tags);
	}
}
