package com.zalvazo.smartwatch.mobile.common;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A countdown in seconds that starts when it is made. It runs on its own timer thread, not the UI
 * thread: once a second the callback gets onTick with the seconds left, and when none are left it
 * gets onTimeout once and the timer ends. Callers that touch views must post to the UI thread.
 */
public class CustomTimer {

	private Timer mTimer;
	private final CustomTimerCallback mCallback;
	private int mRemain;
	private boolean mStopped = false;

	/**
	 * name names the timer thread; null gives the default name. A timeout of 0 or less times out
	 * after the first second.
	 */
	public CustomTimer(String name, int timeoutSeconds, CustomTimerCallback callback) {
		mCallback = callback;
		mRemain = timeoutSeconds;
		mTimer = (name == null) ? new Timer(true) : new Timer(name, true);
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				onTimerTick();
			}
		}, 1000, 1000);
	}

	private void onTimerTick() {
		boolean timeout;
		int remain;
		synchronized (this) {
			if (mStopped) {
				return;
			}
			mRemain--;
			remain = mRemain;
			timeout = remain <= 0;
			if (timeout) {
				mStopped = true;
				mTimer.cancel();
			}
		}
		if (mCallback == null) {
			return;
		}
		if (timeout) {
			mCallback.onTimeout();
		} else {
			mCallback.onTick(remain);
		}
	}

	/** Cancels the countdown; no callback comes after this returns, except one already running. */
	public synchronized void stop() {
		mStopped = true;
		mTimer.cancel();
	}
}
