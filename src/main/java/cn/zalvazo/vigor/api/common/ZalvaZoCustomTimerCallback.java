package cn.zalvazo.vigor.api.common;

/**
 * What a ZalvaZoCustomTimer calls: each second, and once when its time is up.
 */
public abstract class ZalvaZoCustomTimerCallback {

	protected abstract void onTick(String ref, int secondsUntilFinished);

	protected abstract void onTimeout(String ref);
}
