// Stand-in for ShareSDK's UIHandler (not served by any registry): delivers a message to a
// Handler.Callback on the main thread.
package cn.sharesdk.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public static boolean sendEmptyMessage(int what, Handler.Callback callback) {
		Message msg = new Message();
		msg.what = what;
		return sendMessage(msg, callback);
	}

	public static boolean sendMessage(final Message msg, final Handler.Callback callback) {
		return sHandler.post(new Runnable() {
			public void run() {
				callback.handleMessage(msg);
			}
		});
	}
}
