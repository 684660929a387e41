/*
 * Abstract callback with two hooks: onTick, given an int tick, and onTimeout.
 */
package com.zalvazo.smartwatch.mobile.common;

public abstract class CustomTimerCallback {
	protected abstract void onTick(int tick);
	protected abstract void onTimeout();
}
