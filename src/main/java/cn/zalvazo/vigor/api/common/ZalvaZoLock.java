package cn.zalvazo.vigor.api.common;

/**
 * A lock that one thread takes and another may free: a request takes it before it is written,
 * and the device's answer frees it. Freeing a free lock does nothing.
 */
public class ZalvaZoLock {
	private boolean mLocked = false;

	public synchronized void lock() throws InterruptedException {
		while (mLocked) {
			wait();
		}
		mLocked = true;
	}

	public synchronized void unlock() {
		mLocked = false;
		notifyAll();
	}
}
