/*
 * Embeds a WebView in MainActivity and loads a URL that carries the current user's id. The URL
 * given to newInstance is stored in the arguments and read back in onCreate. The request URL is
 * rebuilt and loaded on every onResume. Page start and finish toggle the host activity's
 * indeterminate progress indicator, so the host set in onAttach must be a MainActivity.
 */
package com.zalvazo.smartwatch.mobile.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.MainActivity;
import com.zalvazo.smartwatch.mobile.R;
import com.zalvazo.smartwatch.mobile.common.HttpOperations;
import com.zalvazo.smartwatch.mobile.dataserver.AppServerManager;

import java.util.HashMap;
import java.util.Map;

public class ZalvaZoBrowserFragment extends SherlockFragment{

	public MainActivity hostActivity;
	
	private WebView mWebView = null;
	private HcWebViewClient mHcWebViewClient = null;
	private HcWebChromeClient mWebChromeClient = null;

	private String mLoadUrl;

	/**
	 * The URL is kept in the fragment arguments, so a fragment recreated by the system through its
	 * no-argument constructor still has it.
	 */
	public static ZalvaZoBrowserFragment newInstance(String url) {
		ZalvaZoBrowserFragment fragment = new ZalvaZoBrowserFragment();
		fragment.mLoadUrl = url;
		Bundle args = new Bundle();
		args.putString("url", url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the fragment is attached to any activity other than
		// MainActivity.
		hostActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// After a recreation the field starts null, so the URL is taken from the arguments
			// here.
			mLoadUrl = getArguments().getString("url");
		}
		mHcWebViewClient = new HcWebViewClient();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.letv_login_browser, null);
		mWebView = (WebView) view.findViewById(R.id.webview);
		mWebView.getSettings().setBuiltInZoomControls(false);
		// JavaScript is enabled here.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(mHcWebViewClient);

		mWebChromeClient = new HcWebChromeClient();
		mWebView.setWebChromeClient(mWebChromeClient);
		// The software layer draws the WebView without hardware acceleration.
		mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loading on each resume means coming back to this fragment reloads the page.
		mWebView.loadUrl(packageRequestUrl());
	}

	private String packageRequestUrl() {
		Map<String, Object> map = new HashMap<String, Object>();
		// The map holds the user id under "id", taken from the AppServerManager for this
		// application. HttpOperations._MakeURL then combines the map with mLoadUrl.
		map.put("id",
				AppServerManager.getInstance((AppApplication) hostActivity.getApplicationContext()).getUserId());
		return HttpOperations._MakeURL(mLoadUrl, map);
	}

	private class HcWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			hostActivity.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			hostActivity.setProgressBarIndeterminateVisibility(false);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

	}

	private class HcWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
	}

}
