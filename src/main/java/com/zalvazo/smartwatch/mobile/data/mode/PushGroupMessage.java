/*
 * Serializable bean for a reply posted in a group. It holds a group id and group title id, the
 * replying user's id, name and icon, the receiving user's id and name, and the reply text, all as
 * Strings. Like the other push beans it only stores values: there is no parsing and no checks, and
 * all fields are null until set.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import java.io.Serializable;

public class PushGroupMessage implements Serializable {
	/**
	 * A fixed version id keeps serialized instances readable across builds as long as it is left
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String groupID;
	private String groupTitleID;
	private String replyUserId;
	private String replyUserName;

	private String replyIcon;

	private String acceptUId;
	private String acceptUserName;
	private String replyContent;

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getGroupTitleID() {
		return groupTitleID;
	}

	public void setGroupTitleID(String groupTitleID) {
		this.groupTitleID = groupTitleID;
	}

	public String getReplyUserId() {
		return replyUserId;
	}

	public void setReplyUserId(String replyUserId) {
		this.replyUserId = replyUserId;
	}

	public String getReplyUserName() {
		return replyUserName;
	}

	public void setReplyUserName(String replyUserName) {
		this.replyUserName = replyUserName;
	}

	public String getReplyIcon() {
		return replyIcon;
	}

	public void setReplyIcon(String replyIcon) {
		this.replyIcon = replyIcon;
	}

	public String getAcceptUId() {
		return acceptUId;
	}

	public void setAcceptUId(String acceptUId) {
		this.acceptUId = acceptUId;
	}

	public String getAcceptUserName() {
		return acceptUserName;
	}

	public void setAcceptUserName(String acceptUserName) {
		this.acceptUserName = acceptUserName;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	@Override
	public String toString() {
		// Prints all eight fields in declaration order, and null ones show as "null".
		return "PushGroupMessage [groupID=" + groupID + ", groupTitleID=" + groupTitleID + ", replyUserId=" + replyUserId + ", replyUserName=" + replyUserName + ", replyIcon=" + replyIcon
				+ ", acceptUId=" + acceptUId + ", acceptUserName=" + acceptUserName + ", replyContent=" + replyContent + "]";
	}

}
