package com.zalvazo.smartwristband.bitmapCache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像图片处理工具类: rounding, rotating and saving the cropped photo.
 */
public class PhotoUtil {

	private static final String TAG = "PhotoUtil";

	/**
	 * 把图片变成圆角. Returns a new ARGB_8888 bitmap of the same size whose corners, of radius
	 * pixels, are transparent. The source bitmap is left as it is.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		// SRC_IN keeps the photo only where the rounded rectangle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 旋转图片. Returns a new bitmap turned clockwise by angle degrees, e.g. 90 for a photo the
	 * camera stored lying on its side.
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 保存图片为PNG. Writes bitmap to dirPath + fileName (dirPath ends with a separator, as
	 * BmobConstants.MyAvatarDir does), creating the folder when needed. With isDelete an existing
	 * file of that name is replaced; without it an existing file is kept and nothing is written.
	 * Failures are logged, so the caller finds no file at that path.
	 */
	public static void saveBitmap(String dirPath, String fileName, Bitmap bitmap, boolean isDelete) {
		File dir = new File(dirPath);
		if (!dir.exists() && !dir.mkdirs()) {
			Log.e(TAG, "saveBitmap: cannot create " + dirPath);
			return;
		}

		File file = new File(dir, fileName);
		if (file.exists()) {
			if (!isDelete) {
				return;
			}
			file.delete();
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				throw new IOException("compress failed");
			}
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "saveBitmap: " + file, e);
			file.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "saveBitmap: close " + file, e);
					file.delete();
				}
			}
		}
	}
}
