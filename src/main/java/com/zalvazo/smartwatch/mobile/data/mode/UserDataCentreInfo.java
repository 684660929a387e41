/*
 * Carries one day's summary for display: activity totals, sleep split into deep and light seconds,
 * the route image and a reply count. It is a plain bean with one getter and one setter per field
 * and no logic, so nothing keeps sleepTime equal to deepSleepTime plus lightSleepTime.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import java.io.Serializable;

/**
 * One daily card of a user's data centre (see DataCentreList). Passed as a Bundle argument, so it is
 * Serializable.
 */
public class UserDataCentreInfo implements Serializable {

	/**
	 * Kept fixed so a serialized copy in a Bundle reads back; changing it breaks earlier
	 * serialized copies.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String userId;

	private String userName;

	/**
	 * Route map image URL of the day.
	 */
	private String routeImage;

	private String time;

	private int step;

	/**
	 * Distance and calorie are floats, so they hold about seven significant digits; 12.3 is stored
	 * as the nearest float, which still prints as 12.3.
	 */
	private float distance;

	private float calorie;

	/**
	 * Total sleep, in seconds.
	 */
	private int sleepTime;

	/**
	 * Deep sleep, in seconds.
	 */
	private int deepSleepTime;

	/**
	 * Light sleep, in seconds.
	 */
	private int lightSleepTime;

	/**
	 * Set by the caller; nothing here updates it when replies are added.
	 */
	private int replyCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRouteImage() {
		return routeImage;
	}

	public void setRouteImage(String routeImage) {
		this.routeImage = routeImage;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getCalorie() {
		return calorie;
	}

	public void setCalorie(float calorie) {
		this.calorie = calorie;
	}

	/**
	 * Returns seconds, e.g. 27000 for 7.5 hours, so callers convert before display.
	 */
	public int getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	public int getDeepSleepTime() {
		return deepSleepTime;
	}

	public void setDeepSleepTime(int deepSleepTime) {
		this.deepSleepTime = deepSleepTime;
	}

	public int getLightSleepTime() {
		return lightSleepTime;
	}

	public void setLightSleepTime(int lightSleepTime) {
		this.lightSleepTime = lightSleepTime;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	@Override
	public String toString() {
		return "UserDataCentreInfo [id=" + id + ", userId=" + userId + ", userName=" + userName
				+ ", routeImage=" + routeImage + ", time=" + time + ", step=" + step + ", distance=" + distance
				+ ", calorie=" + calorie + ", sleepTime=" + sleepTime + ", deepSleepTime=" + deepSleepTime
				+ ", lightSleepTime=" + lightSleepTime + ", replyCount=" + replyCount + "]";
	}

}
