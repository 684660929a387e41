/*
 * Holds one shared image fetcher and exposes loading, sizing and cache control through it. The
 * fetcher is set up with a 500 by 500 default size, a placeholder drawable and a cache named
 * BITMAP_CACHE. getInstance is synchronized, so only one loader is built. Every method forwards to
 * the same fetcher, so settings such as image size or fade-in persist across calls.
 */
package com.zalvazo.smartwristband.bitmapCache;

import android.content.Context;
import android.widget.ImageView;

import com.zalvazo.smartwatch.mobile.R;

import java.io.File;

/**
 * 图片缓存工具类，单例模式
 */
public class ImageCacheLoader {
	private ImageFetcher mImageLoad=null;
	private static ImageCacheLoader mInstance=null;
	
	private Context mContext=null;
	private static final String IMAGE_CACHE_DIR="BITMAP_CACHE";
	private int mDefaultWidth=500;
	private int mDefaultHeight=500;
	
	
	private ImageCacheLoader(Context context)
	{
		// The first caller's context is kept for the object's whole life and is used again when
		// the disk cache is cleared.
		mContext=context;
		 ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR);
		 mImageLoad=new ImageFetcher(mContext,mDefaultWidth,mDefaultHeight);
		 mImageLoad.setLoadingImage(R.drawable.empty_photo);
		 mImageLoad.setImageCache(new ImageCache(mContext,cacheParams));
	}
	
	/**
	 * 获取单例对象
	 * @param context 上下文
	 */
	public static synchronized ImageCacheLoader getInstance(Context context)
	{
		
		if(mInstance == null)
		{
			mInstance=new ImageCacheLoader(context);
		}
		
		return mInstance;
	}
	
	/**
	 * 清除缓存
	 */
	public void clearCahe()
	{
	    ImageCache mImageCache= mImageLoad.getImageCache();
	    // With no cache attached, nothing is cleared, including the http disk cache below.
	    if(mImageCache!=null)
	    {
	    	mImageLoad.getImageCache().clearCaches();
	    	DiskLruCache.clearCache(mContext, "http");
	    }
	   
	}
	
	/**
	 * 设置加载图片的fade-in动画
	 */
	public void setImageFadeIn(boolean fadeIn) 
	{
		mImageLoad.setImageFadeIn(fadeIn);
    }
	
	/**
	 * 控制下载线程
	 */
	public void controlDownloadThread(boolean flag)
	{
		mImageLoad.setExitTasksEarly(flag);
	}
	
	
	/**
	 * 加载图片，将图片添加到ImageView中
	 * @param data 图片URL
	 * @param iview 要显示目标图片的ImageView
	 */
	public void loadImage(Object data, ImageView iview) 
	{
		mImageLoad.loadImage(data, iview);
    }
	
	
	
	
	/**
	 * 加载图片，将图片添加到ImageView中
	 * @param data 图片URL
	 * @param iview 要显示目标图片的ImageView
	 * @param width 设置图片的宽度 
	 * @param height 设置图片高度
	 */
	public void loadImage(Object data, ImageView iview,int width,int height) 
	{
		// The size stays set on the shared fetcher, so later two-argument loadImage calls also use
		// it.
		setImageSize(width,height);
		mImageLoad.loadImage(data, iview);
    }
	
	/***
	 * 设置加载图片的宽度、高
	 * @param width 图片的宽
	 * @param height 高度
	 */
	public void setImageSize(int width,int height) 
	{
		 mImageLoad.setImageSize(width,height);
    }
	
	/***
	 * 获取下载成功的图片File对象
	 * @param data 图片的URL
	 */
	public File getBitmapFile(Object data)
	{
		// data must be a String; any other type makes this cast throw ClassCastException.
		return mImageLoad.getBitmapFile((String)data);
	}
	
}
