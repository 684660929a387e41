package com.zalvazo.smartwatch.mobile.common;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The Java side of the chart pages' bridge. A WebView registers it under a name (the sport chart
 * uses SmartWristJS), and page scripts then call SmartWristJS.showToast(text) or
 * SmartWristJS.log(text). Page scripts run these on a WebView thread, so anything touching the
 * screen is handed to the activity's UI thread.
 */
public class JSinterface {

	private static final String TAG = "JSinterface";

	private SherlockFragmentActivity mActivity;

	public JSinterface(SherlockFragmentActivity activity) {
		mActivity = activity;
	}

	/**
	 * Shows text from the page as a short toast.
	 */
	@JavascriptInterface
	public void showToast(final String message) {
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Writes text from the page to the log.
	 */
	@JavascriptInterface
	public void log(String message) {
		Log.i(TAG, "page: " + message);
	}
}
