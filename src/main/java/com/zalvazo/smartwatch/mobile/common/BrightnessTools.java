package com.zalvazo.smartwatch.mobile.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

/**
 * Screen brightness, 0 to 255: the system setting and its automatic mode, and the brightness of
 * one activity's window. Writing a system setting needs the WRITE_SETTINGS grant; without it the
 * write is skipped and logged.
 */
public class BrightnessTools {

	private static final String TAG = "BrightnessTools";

	private static final int DEFAULT_BRIGHTNESS = 255;

	public static boolean isAutoBrightness(ContentResolver resolver) {
		try {
			return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
					== Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			return false;
		}
	}

	/** The system brightness setting, 255 when it cannot be read. */
	public static int getScreenBrightness(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
				DEFAULT_BRIGHTNESS);
	}

	/**
	 * Brightness for this activity's window only; the system setting is left alone. The value is
	 * clamped to 1..255, so 0 dims to the lowest level rather than switching the backlight off.
	 */
	public static void setBrightness(Activity activity, int brightness) {
		if (brightness < 1) {
			brightness = 1;
		} else if (brightness > 255) {
			brightness = 255;
		}
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = brightness / 255f;
		activity.getWindow().setAttributes(lp);
	}

	public static void startAutoBrightness(Context context) {
		putSystemInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}

	public static void stopAutoBrightness(Context context) {
		putSystemInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	/** Stores brightness as the system setting, so it outlasts the activity. */
	public static void saveBrightness(ContentResolver resolver, int brightness) {
		putSystemInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
	}

	private static void putSystemInt(ContentResolver resolver, String name, int value) {
		try {
			Settings.System.putInt(resolver, name, value);
			Uri uri = Settings.System.getUriFor(name);
			resolver.notifyChange(uri, null);
		} catch (RuntimeException e) {
			// SecurityException or IllegalArgumentException when WRITE_SETTINGS is not granted.
			Log.w(TAG, "cannot write " + name + ": " + e.getMessage());
		}
	}
}
