/*
 * Wraps a native step algorithm as a single shared object that also keeps the user's height and
 * weight from app config. Callers run StepToUserInfo, which has the native call fill three
 * one-element arrays, then read the results with getDistance, getSpeed and getCalorie. The arrays
 * hold only the latest call's output and read 0 before any call.
 */
package com.zalvazo.smartwristband.alg;

import android.content.Context;
import android.util.Log;

import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.StringUtils;

public class SmartWristAlg {
	/**
	 * One-element arrays act as out-parameters: the native call writes each result into index 0.
	 */
	private float [] mDistance = new float[1];
	private float [] mSpeed = new float[1];
	private float [] mCalorie = new float[1];
	/**
	 * Throwable is caught so the class still loads when the library is missing; the native method
	 * then fails only when it is called.
	 */
	static 
	{
		try 
		{
			System.loadLibrary("ALG_SmartWrist");
			Log.i("ALG_SmartWrist", "loadLibrary ALG_SmartWrist.so success");
		} 
		catch (Throwable e) 
		{
			Log.i("ALG_SmartWrist", "loadLibrary ALG_SmartWrist.so failed");
			e.printStackTrace();
		}
	}

	private static SmartWristAlg mInstance=null;
	private float mHeight;
	private float mWeight;
	private SmartWristAlg(Context context)
	{
		syncUserInfo(context);
	}

	public static SmartWristAlg getInstance(Context context)
	{
		// The context is used only on the first call. Later calls return the same object, so new
		// config values need an explicit syncUserInfo.
		if(mInstance == null)
			mInstance = new SmartWristAlg(context);
		return mInstance;
	}

	// 从配置中同步身高、体重信息（身高以厘米保存，转换为米）
	public void syncUserInfo(Context context)
	{

		if (!StringUtils.isEmpty(AppConfig.getInstance(context)
				.getConfig("user.height"))) {
			// For example, a stored "180" becomes 1.8. A non-numeric value makes parseFloat throw.
			mHeight = Float.parseFloat(AppConfig.getInstance(context)
					.getConfig("user.height")) / 100;
		} else {
			mHeight = (float) 1.75;
		}

		if (!StringUtils.isEmpty(AppConfig.getInstance(context)
				.getConfig("user.weight"))) {
			mWeight = Float.parseFloat(AppConfig.getInstance(context)
					.getConfig("user.weight"));
		} else {
			mWeight = 70;
		}
		
		
	}

	/**
	* 根据步数计算距离、速度、卡路里，结果通过 getDistance/getSpeed/getCalorie 获取
	* @param Step					步数
	* @param Height					身高
	* @param Weight					体重
	*/
	public void StepToUserInfo(int Step,float Height,float Weight)
	{
		// Height and Weight come from the arguments, not from mHeight and mWeight, so pass
		// getHeight and getWeight to use the synced values. The value 8 is sent as freq.
		StepToUserInfo(Step,Height,Weight,8,mDistance,mSpeed,mCalorie);
	}
	public native static void StepToUserInfo(int Step,float Height,float Weight, int freq, float [] Distance, float [] Speed, float [] Calorio);

	public float getDistance()
	{
		return mDistance[0];
	}
	
	public float getSpeed()
	{
		return mSpeed[0];
	}
	public float getCalorie()
	{
		return mCalorie[0];
	}

	public float getHeight()
	{
		return mHeight;
	}
	public float getWeight()
	{
		return mWeight;
	}

}
