// Stand-in for Baidu push's PushManager (not served by any registry): the service is not rebuilt;
// calls are logged and no binding or message ever follows.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class PushManager {

	private static final String TAG = "PushManager";

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.d(TAG, "push not started (no push service)");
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
