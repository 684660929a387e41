/*
 * Extends RaceInfo with the sender's id, name and icon and a creation time, for race messages.
 * parseRaces reads a single JSON object from a reader that the caller has already positioned on
 * it. It maps that object's keys onto both the inherited fields and its own.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class RaceMessageInfo extends RaceInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * 发送者用户id
	 */
	private String senderUid;

	/**
	 * 发送者姓名
	 */
	private String senderName;

	/**
	 * 发送者姓名头像
	 */
	private String senderIcon;
	
	/**
	 * 创建时间
	 */
	private String createTime;

	/**
	 * Consumes exactly one object value, not an array; the caller gets control back just past its
	 * closing brace.
	 */
	public static RaceMessageInfo parseRaces(JsonReader reader) {
		RaceMessageInfo mRaces = new RaceMessageInfo();
		try {
			reader.beginObject();
			// Fields are written into info, which replaces mRaces only after the whole loop
			// succeeds; an IOException partway through the object therefore returns the empty
			// mRaces rather than a partly filled one.
			RaceMessageInfo info = new RaceMessageInfo();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("CreateUId")) {
					info.setCreateUid(reader.nextString());
				} else if (name.equals("CreateUName")) {
					info.setCreateUserName(reader.nextString());
				} else if (name.equals("CreateIcon")) {
					info.setCreateIcon(reader.nextString());
				} else if (name.equals("Describe")) {
					info.setDes(reader.nextString());
				} else if (name.equals("EndTime")) {
					info.setStopTime(reader.nextString());
				} else if (name.equals("StartTime")) {
					info.setStartTime(reader.nextString());
				} else if (name.equals("GoalCalorie")) {
					info.setPlanCalorie(reader.nextDouble());
				} else if (name.equals("GoalKM")) {
					info.setPlanMetres(reader.nextDouble());
				} else if (name.equals("GoalStep")) {
					info.setGoalStep(reader.nextInt());
				} else if (name.equals("ID") || name.equals("OrderId")) {
					info.setRaceId(reader.nextString());
				} else if (name.equals("JoinCount")) {
					info.setUserNumbers(reader.nextInt());
				} else if (name.equals("MyIcon")) {
					info.setUserIcon(reader.nextString());
				} else if (name.equals("MyName")) {
					info.setUserName(reader.nextString());
				} else if (name.equals("MyRank")) {
					info.setUserRank(reader.nextInt());
				} else if (name.equals("MyStep")) {
					info.setUserStep(reader.nextInt());
				} else if (name.equals("SenderHeadIcon")) {
					info.setSenderIcon(reader.nextString());
				} else if (name.equals("SenderUId")) {
					info.setSenderUid(reader.nextString());
				} else if (name.equals("SenderUName")) {
					info.setSenderName(reader.nextString());
				} else if (name.equals("CreateTime")) {
					info.setCreateTime(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			mRaces = info;
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mRaces;
	}

	public String getSenderUid() {
		return senderUid;
	}

	public void setSenderUid(String senderUid) {
		this.senderUid = senderUid;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getSenderIcon() {
		return senderIcon;
	}

	public void setSenderIcon(String senderIcon) {
		this.senderIcon = senderIcon;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	/**
	 * The text lists only the three sender fields, not createTime or the inherited RaceInfo
	 * fields.
	 */
	@Override
	public String toString() {
		return "RaceMessageInfo [senderUid=" + senderUid + ", senderName=" + senderName + ", senderIcon=" + senderIcon
				+ "]";
	}

}
