// Stand-in for ShareSDK's ShareSDK (not served by any registry): hands out the platforms the app names,
// none of which can share.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

	private static final String TAG = "ShareSDK";

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	/** The platform of that name, or null for a name the app doesn't use. */
	public static Platform getPlatform(Context context, String name) {
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo(context);
		} else if (TencentWeibo.NAME.equals(name)) {
			return new TencentWeibo(context);
		} else if (QZone.NAME.equals(name)) {
			return new QZone(context);
		} else if ("WechatMoments".equals(name)) {
			return new WechatMoments(context);
		}
		Log.w(TAG, "no platform " + name);
		return null;
	}

	public static Platform[] getPlatformList(Context context) {
		return new Platform[] { new SinaWeibo(context), new TencentWeibo(context), new QZone(context),
				new WechatMoments(context) };
	}
}
