package com.zalvazo.smartwristband.bitmapCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.zalvazo.smartwatch.mobile.common.AppUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 图片缓存: decoded bitmaps in a memory LruCache, and the downloaded image files in a folder of
 * the cache directory named by ImageCacheParams.
 */
public class ImageCache {

	private static final String TAG = "ImageCache";

	/**
	 * Share of the VM's maximum memory given to the memory cache.
	 */
	private static final int MEM_CACHE_DIVIDER = 8;

	private Context mContext;

	private String mUniqueName;

	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * 缓存参数
	 */
	public static class ImageCacheParams {

		/**
		 * Name of the cache folder, e.g. "BITMAP_CACHE".
		 */
		private String mUniqueName;

		public ImageCacheParams(String uniqueName) {
			mUniqueName = uniqueName;
		}
	}

	public ImageCache(Context context, ImageCacheParams cacheParams) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mUniqueName = cacheParams.mUniqueName;

		// Sized in kilobytes.
		int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / MEM_CACHE_DIVIDER);
		mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				int size = bitmap.getByteCount() / 1024;
				return size == 0 ? 1 : size;
			}
		};
	}

	public void addBitmapToMemCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Returns null when the key is not cached.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return key == null ? null : mMemoryCache.get(key);
	}

	/**
	 * The cache folder, created when missing.
	 */
	public File getDiskCacheDir() {
		File dir = AppUtils.getExternalCacheDir(mContext, mUniqueName);
		if (!dir.exists() && !dir.mkdirs()) {
			Log.w(TAG, "cannot create " + dir);
		}
		return dir;
	}

	/**
	 * The file the image at url is (or will be) stored in: the MD5 of the url in the cache
	 * folder. The file need not exist.
	 */
	public File getDiskCacheFile(String url) {
		return new File(getDiskCacheDir(), hashKeyForDisk(url));
	}

	/**
	 * 清除内存和磁盘缓存
	 */
	public void clearCaches() {
		mMemoryCache.evictAll();
		DiskLruCache.clearCache(mContext, mUniqueName);
	}

	/**
	 * The hex MD5 of key, so that any URL gives a valid file name; falls back to the hash code.
	 */
	static String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				String hex = Integer.toHexString(0xFF & bytes[i]);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		} catch (java.io.UnsupportedEncodingException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
