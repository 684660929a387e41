/*
 * Shows the URL from the "loadUrl" extra in a WebView, under a custom action bar whose title comes
 * from the "title" extra. Loading is shown by the window's indeterminate progress spinner, toggled
 * as each page starts and finishes. A RESPONSE_CHECK message is queued 30 seconds after a page
 * finishes or the screen is touched. It is cleared when a new page starts, on touch before being
 * queued again, and on pause. A load error shows a toast and closes the activity, and Back steps
 * through WebView history before closing.
 */
package com.zalvazo.smartwatch.mobile.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalvazo.smartwatch.mobile.MainActivity;
import com.zalvazo.smartwatch.mobile.R;

public class ZalvaZoBrowser extends SherlockFragmentActivity {
	private static final int RESPONSE_CHECK = 1;
	/**
	 * 30 * 1000 ms, a 30 second delay.
	 */
	private static final long RESPONSETIME = (long) (30 * 1000);

	private WebView mWebView = null;
	private HcWebChromeClient mWebChromeClient = null;
	private HcWebViewClient mHcWebViewClient = null;
	private String mUrl = null;
	private HcBrowserHandler mHcBrowserHandler = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because initActionBar calls requestWindowFeature,
		// which Android rejects once content is set.
		initActionBar();
		setContentView(R.layout.letv_login_browser);
		mWebView = (WebView) findViewById(R.id.webview);
		mHcBrowserHandler = new HcBrowserHandler();
		mWebView.getSettings().setBuiltInZoomControls(false);
		// LOAD_NO_CACHE makes every load go to the network, not to cached copies.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mHcWebViewClient = new HcWebViewClient();
		mWebView.setWebViewClient(mHcWebViewClient);

		final Intent intent = getIntent();
		mUrl = intent.getStringExtra("loadUrl");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the activity becomes visible, so coming back from another
		// activity loads the URL again.
		if (mUrl != null) {
			mWebView.loadUrl(mUrl);
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.letv_invalid_url, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Drops any pending check, so none is delivered while the activity is paused.
		mHcBrowserHandler.removeMessages(RESPONSE_CHECK);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class HcBrowserHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESPONSE_CHECK:
				break;
			}
		}
	}

	private class HcWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A new page cancels the timer; onPageFinished starts it again once this page is done.
			mHcBrowserHandler.removeMessages(RESPONSE_CHECK);
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mHcBrowserHandler.sendEmptyMessageDelayed(RESPONSE_CHECK,
					RESPONSETIME);
			setProgressBarIndeterminateVisibility(false);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Toast.makeText(getApplicationContext(),
					R.string.letv_load_webpager_err, Toast.LENGTH_SHORT).show();
			// Any load error ends the activity, so the user returns to the previous screen.
			finish();
		}
	}

	private class HcWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
	}

	private void initActionBar() {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_layout);
		initActionBarProgressBar();
		TextView mTextTitle = (TextView) findViewById(R.id.text_title);
		ImageView mTitleBack = (ImageView) findViewById(R.id.image_back);
		mTextTitle.setText(getIntent().getStringExtra("title"));
		mTitleBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops any load still running before the activity closes.
				mWebView.stopLoading();
				finish();
			}
		});

	}

	private void initActionBarProgressBar() {
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		// Back goes to the previous page while history remains. On the first page it clears the
		// cache, including disk files, destroys the WebView and finishes.
		case KeyEvent.KEYCODE_BACK:
			if (mWebView.canGoBack() == true) {
				mWebView.goBack();
			} else {
				mWebView.clearCache(true);
				mWebView.destroyDrawingCache();
				mWebView.destroy();
				finish();
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Tears down the WebView, ignoring any exception, then starts MainActivity with CLEAR_TOP. If
	 * MainActivity is already in the task, every activity above it is finished.
	 */
	private void launchMainMenu() {
		try {
			mWebView.clearCache(true);
			mWebView.destroyDrawingCache();
			mWebView.destroy();
		} catch (Exception e) {
		}
		Intent intent = new Intent();
		intent.setClass(this, com.zalvazo.smartwatch.mobile.MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each touch restarts the 30 second timer, replacing any pending message.
		mHcBrowserHandler.removeMessages(RESPONSE_CHECK);
		mHcBrowserHandler.sendEmptyMessageDelayed(RESPONSE_CHECK, RESPONSETIME);
		return super.onTouchEvent(event);
	}
}
