package com.zalvazo.smartwatch.mobile.data.mode;

import java.io.Serializable;

/**
 * One reply on a data-centre card, or one topic or reply in a group feed (see ReplyInfoList).
 * uid and userName are the addressee (or the topic's author), replyUid and replyUserName the writer.
 * Passed as a Bundle argument, so it is Serializable.
 */
public class ReplyInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Id of this reply or topic ("iD").
	 */
	private String replyId;

	/**
	 * Data-centre card, group or topic this entry belongs to.
	 */
	private String dataCentreId;

	private String message;

	private String replyUid;

	private String replyUserName;

	private String replyUserHeadIcon;

	private String uid;

	private String userName;

	private String headIcon;

	private String time;

	/**
	 * Route map image URL of a feed topic ("locateImg").
	 */
	private String routeImage;

	private int replyCount;

	public String getReplyId() {
		return replyId;
	}

	public void setReplyId(String replyId) {
		this.replyId = replyId;
	}

	public String getDataCentreId() {
		return dataCentreId;
	}

	public void setDataCentreId(String dataCentreId) {
		this.dataCentreId = dataCentreId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getReplyUid() {
		return replyUid;
	}

	public void setReplyUid(String replyUid) {
		this.replyUid = replyUid;
	}

	public String getReplyUserName() {
		return replyUserName;
	}

	public void setReplyUserName(String replyUserName) {
		this.replyUserName = replyUserName;
	}

	public String getReplyUserHeadIcon() {
		return replyUserHeadIcon;
	}

	public void setReplyUserHeadIcon(String replyUserHeadIcon) {
		this.replyUserHeadIcon = replyUserHeadIcon;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHeadIcon() {
		return headIcon;
	}

	public void setHeadIcon(String headIcon) {
		this.headIcon = headIcon;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getRouteImage() {
		return routeImage;
	}

	public void setRouteImage(String routeImage) {
		this.routeImage = routeImage;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	@Override
	public String toString() {
		return "ReplyInfo [replyId=" + replyId + ", dataCentreId=" + dataCentreId + ", message=" + message
				+ ", replyUid=" + replyUid + ", replyUserName=" + replyUserName
				+ ", replyUserHeadIcon=" + replyUserHeadIcon + ", uid=" + uid + ", userName=" + userName
				+ ", headIcon=" + headIcon + ", time=" + time + ", routeImage=" + routeImage
				+ ", replyCount=" + replyCount + "]";
	}

}
