// Stand-in for Baidu push's PushConstants (not served by any registry): the login type the app passes
// to PushManager.startWork (the app also passes it as the literal 0).
package com.baidu.android.pushservice;

public class PushConstants {

	public static final int LOGIN_TYPE_API_KEY = 0;
}
