package com.zalvazo.smartwristband.bitmapCache;

import android.os.Environment;

import java.io.File;

/**
 * 图片保存路径常量
 */
public class BmobConstants {

	/**
	 * Folder for cropped avatar and group / race icons before upload; it ends with a separator,
	 * so callers append the file name directly. It lies in the app's own folder on external
	 * storage (Android/data/&lt;package&gt;/files), which needs no storage permission from API 19 on.
	 * PhotoUtil.saveBitmap creates it when missing.
	 */
	public static final String MyAvatarDir = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "Android" + File.separator + "data" + File.separator
			+ "com.zalvazo.smartwatch.mobile" + File.separator + "files" + File.separator + "avatar"
			+ File.separator;
}
