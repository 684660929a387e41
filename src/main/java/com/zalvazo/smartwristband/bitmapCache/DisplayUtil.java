package com.zalvazo.smartwristband.bitmapCache;

import android.content.Context;

/**
 * 屏幕尺寸换算工具类
 */
public class DisplayUtil {

	/**
	 * The screen density factor (1.0 at 160 dpi, 2.0 at 320 dpi and so on). Callers multiply
	 * their dp sizes by it to get pixels.
	 */
	public static float display(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * sp to px, following the user's font scale, rounded to the nearest pixel.
	 */
	public static int sp2px(Context context, float spValue) {
		float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}
}
