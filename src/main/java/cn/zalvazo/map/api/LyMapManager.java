/*
 * Process-wide singleton that forwards map view setup and Activity lifecycle calls to one
 * LyMapProxy chosen by setMapProvider. The caller must select a provider first, then call
 * initMapView and each lifecycle method from the matching Activity callback.
 */
package cn.zalvazo.map.api;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.zalvazo.map.api.location.MapProvider;

/**
 * 地图管理类，用于显示地图及其相关操作
 * 
 */
public class LyMapManager {

	private static LyMapManager mInstance;

	private Context mContext;

	private LyMapProxy mLyMapProxy;

	private LyMapManager(Context context) {
		this.mContext = context;
	}

	public static LyMapManager getInstance(Context context) {
		// Only the first call constructs the instance; the Context passed on later calls is
		// ignored.
		if (mInstance == null) {
			mInstance = new LyMapManager(context);
		}
		return mInstance;
	}

	/**
	 * 设置要使用的地图实现
	 * 
	 * @param mapProvider
	 *            地图提供商
	 */
	public void setMapProvider(MapProvider mapProvider) {
		// Only GAODE_MAP creates a proxy; any other value leaves mLyMapProxy as it was, so the
		// forwarding methods below need a GAODE_MAP selection first or they call through a null
		// proxy.
		switch (mapProvider) {
		case GAODE_MAP:
			mLyMapProxy = new LyGaoDeMapImple(mContext);
			break;
		default:
			break;
		}
	}

    public void initMapView(View view) {
        mLyMapProxy.initMapView(view);
    }

    /**
     * 显示我的位置
     */
    public void showMyLocation() {
        mLyMapProxy.showMyLocation();
    }

    public void onCreate(Bundle savedInstanceState) {
        mLyMapProxy.onCreate(savedInstanceState);
    }

    /**
     * 需要在Activity的onResume方法里面调用
     */
    public void onResume() {
        mLyMapProxy.onResume();
    }

    /**
     * 需要在Activity的onPause方法里面调用
     */
    public void onPause() {
        mLyMapProxy.onPause();
    }

    /**
     * 需要在Activity的onSaveInstanceState方法里面调用
     */
    public void onSaveInstanceState(Bundle outState) {
        mLyMapProxy.onSaveInstanceState(outState);
    }

    /**
     * 需要在Activity的onDestroy方法里面调用
     */
    public void onDestroy() {
        mLyMapProxy.onDestroy();
    }

}
