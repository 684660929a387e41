/*
 * A plain holder for one entry on a sport timeline: distance, sport mode, calories, duration as
 * text and step count. Callers set it through the setters, and nothing here parses or checks the
 * values.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

/**
 * 运动时间轴的单个运动信息结构体
 */
public class SportTimeLineInfo {
	
	/**
	 * 距离
	 */
	private float distance;
	
	/**
	 * 运动类型
	 */
	private int sportMode;
	
	/**
	 * 消耗热量
	 */
	private float caloric;
	
	/**
	 * 运动时长
	 */
	private String durationTime;
	
	/**
	 * 持续运动时间对应的步数
	 */
	private int step;

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public int getSportMode() {
		return sportMode;
	}

	public void setSportMode(int sportMode) {
		this.sportMode = sportMode;
	}

	public float getCaloric() {
		return caloric;
	}

	public void setCaloric(float caloric) {
		this.caloric = caloric;
	}

	public String getDurationTime() {
		return durationTime;
	}

	public void setDurationTime(String durationTime) {
		this.durationTime = durationTime;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	/**
	 * Lists sportMode first, so the field order differs from the declaration order.
	 */
	@Override
	public String toString() {
		return "SportTimeLineInfo [sportMode=" + sportMode + ", caloric="
				+ caloric + ", step=" + step + ", durationTime="
				+ durationTime + ", distance=" + distance + "]";
	}
	
	
	
	

}
