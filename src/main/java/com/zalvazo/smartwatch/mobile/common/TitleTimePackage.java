package com.zalvazo.smartwatch.mobile.common;

/**
 * One page or chart column of a day-based screen: the day as a query key (for example
 * "yyyy-MM-dd"), the label shown for it, and the day's sleep totals once they are worked out.
 */
public class TitleTimePackage {

	private String mTime;
	private String mTimeDisplay;
	private long mTotalDeepSleepTime;
	private long mTotalLightSleepTime;

	public TitleTimePackage(String time, String timeDisplay) {
		mTime = time;
		mTimeDisplay = timeDisplay;
	}

	public String getTime() {
		return mTime;
	}

	public String getTimeDisplay() {
		return mTimeDisplay;
	}

	public long getTotalDeepSleepTime() {
		return mTotalDeepSleepTime;
	}

	public void setTotalDeepSleepTime(long totalDeepSleepTime) {
		mTotalDeepSleepTime = totalDeepSleepTime;
	}

	public long getTotalLightSleepTime() {
		return mTotalLightSleepTime;
	}

	public void setTotalLightSleepTime(long totalLightSleepTime) {
		mTotalLightSleepTime = totalLightSleepTime;
	}

	@Override
	public String toString() {
		return "TitleTimePackage [mTime=" + mTime + ", mTimeDisplay=" + mTimeDisplay
				+ ", mTotalDeepSleepTime=" + mTotalDeepSleepTime + ", mTotalLightSleepTime="
				+ mTotalLightSleepTime + "]";
	}
}
