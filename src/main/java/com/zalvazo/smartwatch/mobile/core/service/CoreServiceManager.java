/*
 * A single shared instance starts and binds SmartWatchCoreService, then sends Android Messages to
 * it through a Messenger built from the service's binder. The ServiceConnection sets
 * mServiceMessenger and mIsBound when the connection arrives and clears both when it drops. Every
 * sendMsgToService overload calls mServiceMessenger directly, so each one needs onServiceConnected
 * to have run first. The three overloads that build a Message set mRelyMessenger as its replyTo,
 * and setReplyMessenger supplies that value.
 */
package com.zalvazo.smartwatch.mobile.core.service;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

/**
 * CoreService会话管理者，主要实现与service的通信，比如说连接启动service等
 *
 */
public class CoreServiceManager {
	/**
	 * Created by the first getInstance call, so that call's context fixes mContext and
	 * mActivityRef for as long as this static field holds the instance.
	 */
	private static CoreServiceManager mInstance;
	private Context mContext;
	private WeakReference<Activity> mActivityRef;
	private boolean mIsBound=false;//service是否已经绑定，默认为false:表示未绑定，true：表示已绑定
	
	private Messenger mServiceMessenger;//service的消息句柄
	private Messenger mRelyMessenger;//回复消息句柄
	private BluetoothAdapter mBluetoothAdapter;
	private boolean isDeviceBleSupported=false;//bluetooth 4.0 是否支持
	private CoreServiceManager(Context context){
		// The application context outlives any Activity, so keeping it in a static singleton does
		// not keep a screen alive.
		mContext=context.getApplicationContext();
		if(context instanceof Activity){
			// A weak reference lets the Activity be collected; checkBleAdapterEnabled checks get()
			// for null before using it.
			mActivityRef=new WeakReference<Activity>((Activity)context);
		}
		// mIsBound is still false in a new instance, so the constructor always starts and binds
		// the service.
		if(!mIsBound){
			startCoreService();//开始启动CoreService
		}
	}
	
	/**
	 * The context passed to later calls is ignored once the instance exists.
	 */
	public static CoreServiceManager getInstance(Context context){
		if(mInstance==null){
			mInstance=new CoreServiceManager(context);
		}
		return mInstance;
	}
	
	/**
	 * Sets the flag from the platform's Bluetooth LE feature check, and only when the feature is
	 * present fetches the default adapter and goes on to the enable request.
	 */
	private void checkBleOpen(){
		if(!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			isDeviceBleSupported=false;
		}else{
			isDeviceBleSupported=true;
	        mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
			checkBleAdapterEnabled();
		}
	}
	
	/**
	 * Asks the user to turn Bluetooth on when there is no adapter or it is off. The request is
	 * shown only when the first caller's context was an Activity that is still alive; otherwise nothing happens.
	 */
	public void checkBleAdapterEnabled(){
        // A null adapter means the device has no Bluetooth at all, and that case leads to the same
        // enable request as an adapter that is switched off.
        if(mBluetoothAdapter==null || !mBluetoothAdapter.isEnabled()){
        	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Activity activity=mActivityRef!=null?mActivityRef.get():null;
            if(activity!=null){
            	activity.startActivity(enableIntent);
            }
        }
	}
	
	private void startCoreService(){
		bindWLService();
	}
	
	/**启动并绑定服务
	 * @return void
	 */
	private void bindWLService(){
		Intent intent=new Intent(mContext, SmartWatchCoreService.class);
		// startService comes before bindService so that the service keeps running after an unbind;
		// BIND_AUTO_CREATE creates the service if it is not already running.
		mContext.startService(intent);
		mContext.bindService(intent, mWirelessLoseCoreServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Reflects the connection callbacks rather than the bindService call, so it stays false until
	 * onServiceConnected arrives asynchronously.
	 */
	public boolean isCoreServiceRun(){
		return mIsBound;
	}
	public void setReplyMessenger(Messenger messenger){
		mRelyMessenger=messenger;
	}
	
	/**
	 * The service's handler sees msgWhat as the message's what and can answer through replyTo,
	 * which is null until setReplyMessenger has been called.
	 */
	public void sendMsgToService(int msgWhat){
		try {
			Message message=Message.obtain(null, msgWhat);
			message.replyTo=mRelyMessenger;
			mServiceMessenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void sendMsgToService(int msgWhat, Object obj){
		try {
			Message message=Message.obtain(null, msgWhat);
			message.replyTo=mRelyMessenger;
			message.obj=obj;
			mServiceMessenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void sendMsgToService(int msgWhat, int arg1, int arg2){
		try {
			Message message=Message.obtain(null, msgWhat);
			message.replyTo=mRelyMessenger;
			message.arg1=arg1;
			message.arg2=arg2;
			mServiceMessenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends msg exactly as given without setting replyTo, so the caller must fill in replyTo if it
	 * wants an answer.
	 */
	public void sendMsgToService(Message msg){
		try {
			mServiceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private ServiceConnection mWirelessLoseCoreServiceConnection=new ServiceConnection() {

		/**连接断开...*/
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing both fields makes isCoreServiceRun report false until onServiceConnected
			// runs again.
			mServiceMessenger=null;
			mIsBound=false;
		}
	
		/**进入连接服务...*/
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the service's binder so that Messages sent from here reach the Handler behind
			// the service's Messenger.
			mServiceMessenger=new Messenger(service);
			mIsBound=true;
		}
	};
	
}
