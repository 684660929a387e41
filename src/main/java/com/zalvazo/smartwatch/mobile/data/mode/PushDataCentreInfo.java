/*
 * Serializable bean of seven String fields describing a reply: a data-centre id, the replying
 * user's id, name and icon, the receiving user's id and name, and the reply text. It does no
 * parsing or validation. Every field starts null and is set only through its setter.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import java.io.Serializable;

public class PushDataCentreInfo implements Serializable {
	/**
	 * Declared explicitly so the serialized form does not depend on a computed class hash. Change
	 * it only when old serialized instances must be rejected.
	 */
	private static final long serialVersionUID = 1L;

	private String dataCenterID;
	private String replyUserId;
	private String replyIcon;
	private String replyUserName;
	private String acceptUId;
	private String acceptUserName;
	private String replyContent;

	public String getDataCenterID() {
		return dataCenterID;
	}

	public void setDataCenterID(String dataCenterID) {
		this.dataCenterID = dataCenterID;
	}

	public String getReplyUserId() {
		return replyUserId;
	}

	public void setReplyUserId(String replyUserId) {
		this.replyUserId = replyUserId;
	}

	public String getReplyIcon() {
		return replyIcon;
	}

	public void setReplyIcon(String replyIcon) {
		this.replyIcon = replyIcon;
	}

	public String getReplyUserName() {
		return replyUserName;
	}

	public void setReplyUserName(String replyUserName) {
		this.replyUserName = replyUserName;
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
		// Lists all seven fields, and null ones print as "null".
		return "PushDataCentreInfo [dataCenterID=" + dataCenterID + ", replyUserId=" + replyUserId + ", replyIcon=" + replyIcon + ", replyUserName=" + replyUserName + ", acceptUId="
				+ acceptUId + ", acceptUserName=" + acceptUserName + ", replyContent=" + replyContent + "]";
	}

}
