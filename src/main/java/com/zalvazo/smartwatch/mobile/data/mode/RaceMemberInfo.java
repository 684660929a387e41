package com.zalvazo.smartwatch.mobile.data.mode;

/**
 * One member of a race ranking list (see RacesMemberList). List order is the rank.
 */
public class RaceMemberInfo {

	private String userId;

	private String userName;

	/**
	 * Head icon URL.
	 */
	private String userIcon;

	private int step;

	/**
	 * When the member joined ("addTime").
	 */
	private String joinTime;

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

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public void setJoinTime(String joinTime) {
		this.joinTime = joinTime;
	}

	@Override
	public String toString() {
		return "RaceMemberInfo [userId=" + userId + ", userName=" + userName + ", userIcon=" + userIcon
				+ ", step=" + step + ", joinTime=" + joinTime + "]";
	}

}
