package cn.zalvazo.vigor.api.SmartWatch;

/**
 * How the watch vibrates for a notification; its index goes into the request.
 */
public class VibrateMode {
	private int mIndex;

	public VibrateMode(int index) {
		mIndex = index;
	}

	public int getIndex() {
		return mIndex;
	}
}
