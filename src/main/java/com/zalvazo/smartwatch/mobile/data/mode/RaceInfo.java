/*
 * Describes one step-count race: its creator, goal, time span, description, and the current user's
 * name, icon, step count, rank and participant count. parse reads only the race id, taken from the
 * orderId key inside a top-level obj object. The other fields are filled by the parsers in
 * RacesList and RaceMessageInfo, or through the setters. RaceMessageInfo extends this class and
 * reuses its setters.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

public class RaceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 创建者用户id
	 */
	private String createUid;

	/**
	 * 目标步数
	 */
	private int goalStep;

	/**
	 * 开始时间
	 */
	private String startTime;

	/**
	 * 停止时间
	 */
	private String stopTime;

	/**
	 * 活动描述
	 */
	private String des;

	/**
	 * Set from orderId in parseContent, from ID in RacesList, and from ID or OrderId in
	 * RaceMessageInfo.
	 */
	private String raceId;

	/**
	 * 创建者头像
	 */
	private String createIcon;

	/**
	 * 创建者姓名
	 */
	private String createUserName;
	
	/**
	 * 此人姓名
	 */
	private String userName;
	
	/**
	 * 此人头像
	 */
	private String userIcon;

	/**
	 * 此人当前步数
	 */
	private int userStep;

	/**
	 * 此人排名
	 */
	private int userRank;

	/**
	 * 参加人数
	 */
	private int userNumbers;

	/**
	 * 预计里程
	 */
	private double planMetres;

	/**
	 * 预计消耗热量
	 */
	private double planCalorie;
	
	/**
	 * 是否参加了活动
	 */
	private boolean isJoined;
	
	/**
	 * 是否历史交友
	 */
	private boolean isHistory;

	/**
	 * Expects a JSON object whose obj member is itself an object; it returns null when there is no
	 * obj key, and also when an IOException is thrown before obj is read.
	 */
	public static RaceInfo parse(String parseStr) {
		RaceInfo mRaceInfo = null;
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(parseStr.getBytes())));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				// If obj appears more than once, the last one read replaces the earlier result.
				if (name.equals("obj")) {
					mRaceInfo = parseContent(reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mRaceInfo;
	}

	/**
	 * Keeps only orderId as raceId and skips every other key, so the other fields keep their
	 * defaults (null, 0, 0.0, false); for example {"orderId":"42","x":1} gives raceId "42" and
	 * nothing else.
	 */
	private static RaceInfo parseContent(JsonReader reader) {
		RaceInfo mInfo = new RaceInfo();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("orderId")) {
					mInfo.setRaceId(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This object is returned even after an IOException and holds whatever was read by then.
		return mInfo;
	}

	public String getCreateUid() {
		return createUid;
	}

	public void setCreateUid(String createUid) {
		this.createUid = createUid;
	}

	public int getGoalStep() {
		return goalStep;
	}

	public void setGoalStep(int goalStep) {
		this.goalStep = goalStep;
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

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getRaceId() {
		return raceId;
	}

	public void setRaceId(String raceId) {
		this.raceId = raceId;
	}

	public String getCreateIcon() {
		return createIcon;
	}

	public void setCreateIcon(String createIcon) {
		this.createIcon = createIcon;
	}

	public String getCreateUserName() {
		return createUserName;
	}

	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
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

	public int getUserStep() {
		return userStep;
	}

	public void setUserStep(int userStep) {
		this.userStep = userStep;
	}

	public int getUserRank() {
		return userRank;
	}

	public void setUserRank(int userRank) {
		this.userRank = userRank;
	}

	public int getUserNumbers() {
		return userNumbers;
	}

	public void setUserNumbers(int userNumbers) {
		this.userNumbers = userNumbers;
	}

	public double getPlanMetres() {
		return planMetres;
	}

	public void setPlanMetres(double planMetres) {
		this.planMetres = planMetres;
	}

	public double getPlanCalorie() {
		return planCalorie;
	}

	public void setPlanCalorie(double planCalorie) {
		this.planCalorie = planCalorie;
	}

	/**
	 * No parser here sets isJoined or isHistory; they stay false until setJoined or setHistory is
	 * called.
	 */
	public boolean isJoined() {
		return isJoined;
	}

	public void setJoined(boolean isJoined) {
		this.isJoined = isJoined;
	}

	public boolean isHistory() {
		return isHistory;
	}

	public void setHistory(boolean isHistory) {
		this.isHistory = isHistory;
	}

	/**
	 * isJoined and isHistory are left out of this text.
	 */
	@Override
	public String toString() {
		return "RaceInfo [createUid=" + createUid + ", goalStep=" + goalStep + ", startTime=" + startTime
				+ ", stopTime=" + stopTime + ", des=" + des + ", raceId=" + raceId + ", createIcon=" + createIcon
				+ ", createUserName=" + createUserName + ", userName=" + userName + ", userIcon=" + userIcon
				+ ", userStep=" + userStep + ", userRank=" + userRank + ", userNumbers=" + userNumbers + ", planMetres="
				+ planMetres + ", planCalorie=" + planCalorie + "]";
	}

}
