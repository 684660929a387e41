package com.zalvazo.smartwristband.bitmapCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.zalvazo.smartwatch.mobile.common.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片下载类. Loads an image given by URL (http/https) or by local path into an ImageView, on a
 * small pool of worker threads. Downloads are kept as files in the ImageCache's folder, and the
 * decoded bitmaps, scaled down to about the requested size, in its memory cache.
 */
public class ImageFetcher {

	private static final String TAG = "ImageFetcher";

	/**
	 * Download folder used while no ImageCache has been set.
	 */
	private static final String HTTP_CACHE_DIR = "http";

	private static final int FADE_IN_TIME = 200;

	private static final int THREAD_COUNT = 3;

	private static final int CONNECT_TIMEOUT = 15000;

	private static final int READ_TIMEOUT = 20000;

	private static final int IO_BUFFER_SIZE = 8 * 1024;

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(THREAD_COUNT);

	private Context mContext;

	private ImageCache mImageCache;

	private int mImageWidth;

	private int mImageHeight;

	private int mLoadingImageResId;

	private boolean mFadeInBitmap = true;

	private volatile boolean mExitTasksEarly = false;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * The request each view is waiting for. A view reused by a list adapter gets a new request,
	 * so a late result for its old one is dropped instead of shown.
	 */
	private final Map<ImageView, String> mPendingViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		setImageSize(imageWidth, imageHeight);
	}

	/**
	 * Size the next loads are scaled down to; it stays in effect until changed.
	 */
	public void setImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	/**
	 * Drawable resource shown while loading, and for an empty or failed image.
	 */
	public void setLoadingImage(int resId) {
		mLoadingImageResId = resId;
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * While set, queued loads are dropped and finished ones are not shown.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * Shows data (a URL, a local path or a File) in imageView. A bitmap in the memory cache is
	 * shown at once; otherwise the loading image is shown and the image is fetched in the
	 * background. Must be called on the main thread.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		String source = data == null ? null : data.toString();
		if (source == null || source.length() == 0) {
			mPendingViews.remove(imageView);
			showLoadingImage(imageView);
			return;
		}

		final int width = mImageWidth;
		final int height = mImageHeight;
		final String requestKey = source + "@" + width + "x" + height;

		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(requestKey) : null;
		if (bitmap != null) {
			mPendingViews.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}

		mPendingViews.put(imageView, requestKey);
		showLoadingImage(imageView);
		sExecutor.execute(new LoadTask(source, requestKey, width, height, imageView));
	}

	/**
	 * The local file holding the image at url: the cached download, or url itself when it is a
	 * local path. Returns null when there is no such file yet.
	 */
	public File getBitmapFile(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		File file = isRemote(url) ? getCacheFile(url) : new File(stripFileScheme(url));
		return file.exists() ? file : null;
	}

	private class LoadTask implements Runnable {

		private final String mSource;
		private final String mRequestKey;
		private final int mWidth;
		private final int mHeight;
		private final ImageView mImageView;

		LoadTask(String source, String requestKey, int width, int height, ImageView imageView) {
			mSource = source;
			mRequestKey = requestKey;
			mWidth = width;
			mHeight = height;
			mImageView = imageView;
		}

		@Override
		public void run() {
			if (mExitTasksEarly || !mRequestKey.equals(mPendingViews.get(mImageView))) {
				return;
			}
			Bitmap bitmap = null;
			try {
				File file = fetchFile(mSource);
				if (file != null) {
					bitmap = decodeSampledBitmapFromFile(file.getPath(), mWidth, mHeight);
				}
			} catch (RuntimeException e) {
				// e.g. a malformed URL; the view keeps its loading image.
				Log.e(TAG, "load " + mSource, e);
			}
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToMemCache(mRequestKey, bitmap);
			}
			final Bitmap result = bitmap;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mExitTasksEarly || !mRequestKey.equals(mPendingViews.get(mImageView))) {
						return;
					}
					mPendingViews.remove(mImageView);
					if (result != null) {
						setImageBitmap(mImageView, result);
					}
				}
			});
		}
	}

	/**
	 * Returns the local file for source, downloading it first when it is a URL not cached yet,
	 * or null when that fails or the local file is missing.
	 */
	private File fetchFile(String source) {
		if (!isRemote(source)) {
			File file = new File(stripFileScheme(source));
			return file.exists() ? file : null;
		}
		File file = getCacheFile(source);
		if (file.exists() || downloadUrlToFile(source, file)) {
			return file;
		}
		return null;
	}

	private File getCacheFile(String url) {
		if (mImageCache != null) {
			return mImageCache.getDiskCacheFile(url);
		}
		File dir = AppUtils.getExternalCacheDir(mContext, HTTP_CACHE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, ImageCache.hashKeyForDisk(url));
	}

	/**
	 * Downloads into a temporary file first and renames it, so a half-written download is never
	 * taken for a cached image.
	 */
	private boolean downloadUrlToFile(String urlString, File target) {
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		OutputStream out = null;
		File tmp = null;
		boolean ok = false;
		try {
			urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(READ_TIMEOUT);
			int code = urlConnection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "download " + urlString + ": HTTP " + code);
				return false;
			}
			tmp = File.createTempFile("download", ".tmp", target.getParentFile());
			in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
			out = new BufferedOutputStream(new FileOutputStream(tmp), IO_BUFFER_SIZE);
			byte[] buffer = new byte[IO_BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			out = null;
			ok = tmp.renameTo(target) || target.exists();
		} catch (IOException e) {
			Log.w(TAG, "download " + urlString + ": " + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			closeQuietly(in);
			closeQuietly(out);
			if (tmp != null && tmp.exists()) {
				tmp.delete();
			}
		}
		return ok;
	}

	private void showLoadingImage(ImageView imageView) {
		if (mLoadingImageResId != 0) {
			imageView.setImageResource(mLoadingImageResId);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
		if (!mFadeInBitmap) {
			imageView.setImageDrawable(drawable);
			return;
		}
		Drawable from = imageView.getDrawable();
		if (from == null) {
			from = new ColorDrawable(Color.TRANSPARENT);
		}
		TransitionDrawable td = new TransitionDrawable(new Drawable[] { from, drawable });
		imageView.setImageDrawable(td);
		td.startTransition(FADE_IN_TIME);
	}

	private static boolean isRemote(String source) {
		String lower = source.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	private static String stripFileScheme(String source) {
		return source.startsWith("file://") ? source.substring("file://".length()) : source;
	}

	/**
	 * Decodes the file scaled down by a power of two while it stays at least reqWidth x
	 * reqHeight; a size of 0 or less decodes at full size.
	 */
	private static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			Log.w(TAG, "not an image: " + path);
			return null;
		}

		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (options.outWidth / (inSampleSize * 2) >= reqWidth
					&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "decode " + path + ": " + e);
			return null;
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
