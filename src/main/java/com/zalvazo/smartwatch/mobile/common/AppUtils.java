package com.zalvazo.smartwatch.mobile.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * App-wide helpers: storage paths, network state, manifest meta-data, media keys, ringtones, the
 * soft keyboard and race time labels.
 */
public class AppUtils {

	private static final String TAG = "AppUtils";

	private static final String MAP_VIEW_FOLDER = "MapView";

	private static final Pattern EMAIL_PATTERN = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	/**
	 * The path of the directory name under the app's private files directory, for example
	 * /data/data/<package>/files/App_Config. The directory is not created here.
	 */
	public static String getAppConfigFilePath(Context context, String name) {
		return context.getFilesDir().getPath() + File.separator + name;
	}

	/**
	 * name under the app's external cache directory, or under the internal cache directory when
	 * no external storage is available. The returned File is not created here, but its parent is.
	 */
	public static File getExternalCacheDir(Context context, String name) {
		File cacheDir = context.getExternalCacheDir();
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return new File(cacheDir, name);
	}

	/**
	 * The path for a map screenshot named fileName, in the "MapView" folder of the cache
	 * directory. The folder is created, so the file can be written straight away.
	 */
	public static String getCacheMapViewFilePath(Context context, String fileName) {
		File dir = getExternalCacheDir(context, MAP_VIEW_FOLDER);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath() + File.separator + fileName;
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * The ConnectivityManager type of the active network, for example TYPE_WIFI (1) or
	 * TYPE_MOBILE (0), or -1 when no network is connected.
	 */
	public static int getNetworkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return null;
		}
		return cm.getActiveNetworkInfo();
	}

	/**
	 * The value of a <meta-data> entry of the application in the manifest, or null when it is
	 * absent.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null && metaData.get(metaKey) != null) {
				return String.valueOf(metaData.get(metaKey));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getMetaValue: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Presses and releases a media key (KeyEvent.KEYCODE_MEDIA_*) as if it came from a headset,
	 * so the active player acts on it.
	 */
	public static void simulatMediaKeyEvent(Context context, int keyCode) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
		am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
	}

	/**
	 * The ringtone the user chose for type (RingtoneManager.TYPE_*), falling back to the system
	 * default URI of that type.
	 */
	public static Uri getDefaultRingtoneUri(Context context, int type) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
		if (uri == null) {
			uri = RingtoneManager.getDefaultUri(type);
		}
		return uri;
	}

	/** True when the whole string, blanks trimmed, is an e-mail address. null gives false. */
	public static boolean checkEmailFitRegex(String email) {
		if (email == null) {
			return false;
		}
		return EMAIL_PATTERN.matcher(email.trim()).matches();
	}

	/**
	 * True when the focused view is an EditText and the touch falls outside it, so the keyboard
	 * should close.
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
		}
		return false;
	}

	public static void hideSoftInput(IBinder token, InputMethodManager imm) {
		if (token != null && imm != null) {
			imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * The time between two "yyyy-MM-dd HH:mm:ss" times, whichever comes first, as "HH:mm:ss", with
	 * the whole days in front when there are any: "2d 03:04:05".
	 */
	public static String getDisplayIntervalTime(String fromTime, String toTime) {
		long seconds = Math.abs(TimeUtils.getTimeOffsetSecond(fromTime, toTime));
		long days = seconds / (24 * 60 * 60);
		seconds = seconds % (24 * 60 * 60);
		String hms = String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
		return days > 0 ? days + "d " + hms : hms;
	}

	/**
	 * A race's time span as "MM/dd HH:mm-MM/dd HH:mm", with the stop day left out when both
	 * times fall on the same day ("03/08 10:00-12:00"). The clock follows the phone's 12/24-hour
	 * setting. A time that cannot be parsed is shown as given.
	 */
	public static String getDisplayIntervalTime(Context context, String startTime, String stopTime) {
		String clock = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
		String start = formatTime(startTime, "MM/dd " + clock);
		String stop;
		if (TimeUtils.getTimeLong(startTime) != 0
				&& TimeUtils.getTimeLong(startTime) == TimeUtils.getTimeLong(stopTime)) {
			stop = formatTime(stopTime, clock);
		} else {
			stop = formatTime(stopTime, "MM/dd " + clock);
		}
		return start + "-" + stop;
	}

	private static String formatTime(String time, String pattern) {
		long stamp = TimeUtils.getTimeStamp(time);
		if (stamp == 0) {
			return time == null ? "" : time;
		}
		return new SimpleDateFormat(pattern).format(new Date(stamp));
	}
}
