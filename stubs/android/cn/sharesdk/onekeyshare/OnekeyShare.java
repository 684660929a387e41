// Stand-in for ShareSDK's OnekeyShare (not served by any registry): the share screen is not rebuilt;
// show() logs that nothing was shared.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

public class OnekeyShare {

	private static final String TAG = "OnekeyShare";

	private String mTitle;
	private String mText;
	private String mPlatform;

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		mText = text;
	}

	public void setUrl(String url) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setVenueName(String venueName) {
	}

	public void setVenueDescription(String venueDescription) {
	}

	public void setSilent(boolean silent) {
	}

	public void setPlatform(String platform) {
		mPlatform = platform;
	}

	public void show(Context context) {
		Log.i(TAG, "not shared (" + mPlatform + "): " + mTitle + " - " + mText);
	}
}
