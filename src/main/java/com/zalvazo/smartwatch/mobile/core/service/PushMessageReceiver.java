/*
 * Bridges push-service callbacks into the app. A bind reaches the server only when it succeeded
 * (errorCode 0) and a user is logged in. Each message that PushMessage.parse can read is
 * rebroadcast, as a parsed object, to the core service's MESSAGE_RECEIVED_ACTION receivers. The
 * unbind, notification-click and tag callbacks are left empty.
 */
package com.zalvazo.smartwatch.mobile.core.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.data.mode.PushMessage;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

import java.util.List;

/**
 * Receives the push service's answers: binds the push user to the logged-in user on the server,
 * and hands each pushed message to the core service and MainActivity.
 */
public class PushMessageReceiver extends FrontiaPushMessageReceiver {
	private static final String TAG = "PushMessageReceiver";

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
		Log.i(TAG, "onBind " + errorCode + " " + userId + " " + channelId);
		AppServerManager manager = AppServerManager.getInstance((AppApplication) context.getApplicationContext());
		// A failed bind, or one that arrives while nobody is logged in, is dropped, and nothing in
		// this receiver retries it.
		if (errorCode == 0 && manager.isLogining()) {
			manager.bindBaiduPushServer(appid, userId, channelId, null);
		}
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		PushMessage pushMessage = PushMessage.parse(message);
		// A null result means the text is not a readable push, so it is logged and no broadcast is
		// sent.
		if (pushMessage == null) {
			Log.w(TAG, "unreadable push: " + message);
			return;
		}
		Intent intent = new Intent(SmartWatchCoreService.MESSAGE_RECEIVED_ACTION);
		// setPackage limits delivery to receivers in this app, so other installed apps never see
		// the pushed message.
		intent.setPackage(context.getPackageName());
		intent.putExtra(SmartWatchCoreService.KEY_MESSAGE, pushMessage);
		context.sendBroadcast(intent);
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
	}

	@Override
	public void onNotificationClicked(Context context, String title, String description, String customContentString) {
	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
	}

	@Override
	public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
	}
}
