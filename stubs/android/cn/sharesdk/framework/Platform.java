// Stand-in for ShareSDK's Platform (not served by any registry): the service is not rebuilt, so a
// platform has no account and answers every share, on the main thread, with an error.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Platform {

	public static final int SHARE_TEXT = 1;

	/** The action number the listener gets for a share. */
	private static final int ACTION_SHARE = 9;

	public static class ShareParams {

		public String text;
		public String title;
		public int shareType;
		private String mTitleUrl;
		private String mSite;
		private String mSiteUrl;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitleUrl(String titleUrl) {
			mTitleUrl = titleUrl;
		}

		public void setSite(String site) {
			mSite = site;
		}

		public void setSiteUrl(String siteUrl) {
			mSiteUrl = siteUrl;
		}
	}

	private PlatformActionListener mListener;

	protected Platform(Context context) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	/** Not shared: the listener gets onError for the share action. */
	public void share(ShareParams params) {
		final PlatformActionListener listener = mListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onError(Platform.this, ACTION_SHARE, new IllegalStateException(
						"sharing is not available: " + getClass().getSimpleName()));
			}
		});
	}

	/** False: no account is ever authorised. */
	public boolean isValid() {
		return false;
	}

	public void removeAccount() {
	}
}
