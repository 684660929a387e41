/*
 * On each broadcast it receives, calls PushManager.startWork with the API key read from the app's
 * metadata. It does this only when AppUtils reports a connection and the network type is Wi-Fi.
 */
package com.zalvazo.smartwatch.mobile.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.baidu.android.pushservice.PushManager;
import com.zalvazo.smartwatch.mobile.common.AppUtils;

public class NetWorkChangeRecevier extends BroadcastReceiver {

	public NetWorkChangeRecevier() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(AppUtils.isNetworkConnected(context)){
			int talyType=AppUtils.getNetworkType(context);
			// Mobile data and other connection types never start the push work.
			if(talyType==ConnectivityManager.TYPE_WIFI){
				// 用百度推送平台进行初始化，Api Key从meta-data中读取
				PushManager.startWork(context, 0,
						AppUtils.getMetaValue(context, "baidu_push_api_key"));
			}
		}
	}
}
