package com.zalvazo.smartwatch.mobile.data.mode;

import java.io.Serializable;

/**
 * One person in a friend, search, nearby, ranking or group member list (see FriendsList).
 * Passed between screens as a Bundle argument, so it is Serializable.
 */
public class FriendInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;

	private String name;

	/**
	 * Head icon URL.
	 */
	private String icon;

	/**
	 * Today's step count.
	 */
	private int totayStep;

	/**
	 * Today's sleep, in seconds.
	 */
	private int totaySleep;

	/**
	 * Rank, read only for the user's own "MyRank" entry.
	 */
	private int ranking;

	/**
	 * True when the logged-in user follows this person.
	 */
	private boolean friend;

	private double latitude;

	private double longitude;

	/**
	 * Distance from the user, as text (shown followed by a unit).
	 */
	private String distance;

	/**
	 * 0 male, 1 female.
	 */
	private int sex;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getTotayStep() {
		return totayStep;
	}

	public void setTotayStep(int totayStep) {
		this.totayStep = totayStep;
	}

	public int getTotaySleep() {
		return totaySleep;
	}

	public void setTotaySleep(int totaySleep) {
		this.totaySleep = totaySleep;
	}

	public int getRanking() {
		return ranking;
	}

	public void setRanking(int ranking) {
		this.ranking = ranking;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	@Override
	public String toString() {
		return "FriendInfo [uid=" + uid + ", name=" + name + ", icon=" + icon + ", totayStep=" + totayStep
				+ ", totaySleep=" + totaySleep + ", ranking=" + ranking + ", friend=" + friend
				+ ", latitude=" + latitude + ", longitude=" + longitude + ", distance=" + distance
				+ ", sex=" + sex + "]";
	}

}
