// Stand-in for Umeng analytics' MobclickAgent (the served 7.5.3 lacks updateOnlineConfig): the service
// is not rebuilt; calls are accepted, pages and events logged, and nothing is sent.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	public static void openActivityDurationTrack(boolean enable) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String pageName) {
		Log.d(TAG, "page start " + pageName);
	}

	public static void onPageEnd(String pageName) {
		Log.d(TAG, "page end " + pageName);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
		Log.d(TAG, "event " + eventId + " " + attributes);
	}

	public static void onEventValue(Context context, String eventId, Map<String, String> attributes, int value) {
		Log.d(TAG, "event " + eventId + " " + attributes + " value " + value);
	}

	public static void reportError(Context context, Throwable error) {
		Log.d(TAG, "error not reported", error);
	}

	public static void onKillProcess(Context context) {
	}
}
