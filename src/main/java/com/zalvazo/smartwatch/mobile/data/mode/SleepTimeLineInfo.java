package com.zalvazo.smartwatch.mobile.data.mode;

/**
 * One stretch of a single sleep mode within a night, worked out from the local sleep records for the
 * sleep time line.
 */
public class SleepTimeLineInfo {

	/**
	 * 1 light sleep, 2 deep sleep; other values are not counted.
	 */
	private int sleepMode;

	/**
	 * Length of the stretch in minutes (TimeUtils.getTimeOffsetMinute).
	 */
	private long sleepDurationTime;

	private String startTime;

	private String stopTime;

	public int getSleepMode() {
		return sleepMode;
	}

	public void setSleepMode(int sleepMode) {
		this.sleepMode = sleepMode;
	}

	public long getSleepDurationTime() {
		return sleepDurationTime;
	}

	public void setSleepDurationTime(long sleepDurationTime) {
		this.sleepDurationTime = sleepDurationTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStopTime() {
		return stopTime;
	}

	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}

	@Override
	public String toString() {
		return "SleepTimeLineInfo [sleepMode=" + sleepMode + ", sleepDurationTime=" + sleepDurationTime
				+ ", startTime=" + startTime + ", stopTime=" + stopTime + "]";
	}

}
