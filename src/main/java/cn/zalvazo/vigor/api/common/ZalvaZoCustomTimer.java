package cn.zalvazo.vigor.api.common;

import android.os.Handler;
import android.os.Looper;

/**
 * A timeout in seconds that starts when it is made, ticks once a second on the given looper (the
 * main one when null), and can be restarted or stopped.
 */
public class ZalvaZoCustomTimer {
	private final String mRef;
	private final int mTimeout;
	private final ZalvaZoCustomTimerCallback mCallback;
	private final Handler mHandler;
	private int mRemain;
	private boolean mStopped = false;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			int remain;
			synchronized (ZalvaZoCustomTimer.this) {
				if (mStopped) {
					return;
				}
				mRemain--;
				remain = mRemain;
				if (remain <= 0) {
					mStopped = true;
				}
			}
			if (remain <= 0) {
				mCallback.onTimeout(mRef);
			} else {
				mCallback.onTick(mRef, remain);
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	public ZalvaZoCustomTimer(String ref, Looper looper, int timeoutSeconds, ZalvaZoCustomTimerCallback callback) {
		mRef = ref;
		mTimeout = timeoutSeconds;
		mCallback = callback;
		mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
		mRemain = timeoutSeconds;
		mHandler.postDelayed(mTick, 1000);
	}

	/** Starts the count again from the full timeout. */
	public synchronized void resetTimeTick() {
		mRemain = mTimeout;
	}

	public synchronized void stop() {
		mStopped = true;
		mHandler.removeCallbacks(mTick);
	}
}
