package com.zalvazo.smartwristband.bitmapCache;

import android.content.Context;
import android.util.Log;

import com.zalvazo.smartwatch.mobile.common.AppUtils;

import java.io.File;

/**
 * 磁盘缓存目录工具. Image files are kept in a folder of the cache directory per cache name
 * (see ImageCache and ImageFetcher).
 */
public class DiskLruCache {

	private static final String TAG = "DiskLruCache";

	/**
	 * Deletes every file in the cache folder named uniqueName. The folder itself is kept.
	 */
	public static void clearCache(Context context, String uniqueName) {
		File dir = AppUtils.getExternalCacheDir(context, uniqueName);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		int count = 0;
		for (File file : files) {
			if (file.isFile() && file.delete()) {
				count++;
			}
		}
		Log.i(TAG, "clearCache " + dir + ": " + count + " files deleted");
	}
}
