/*
 * Serializable bean naming who sent an invitation by user id, user name and icon, all kept as
 * Strings that start null. It does no parsing, and values arrive only through the setters.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import java.io.Serializable;

public class PushInviteInfo  implements Serializable  {
	private static final long serialVersionUID = 1L;

	private String sendInviteUId;
	private String sendInviteUName;
	private String sendInviteUIcon;

	public String getSendInviteUId() {
		return sendInviteUId;
	}

	public void setSendInviteUId(String sendInviteUId) {
		this.sendInviteUId = sendInviteUId;
	}

	public String getSendInviteUName() {
		return sendInviteUName;
	}

	public void setSendInviteUName(String sendInviteUName) {
		this.sendInviteUName = sendInviteUName;
	}

	public String getSendInviteUIcon() {
		return sendInviteUIcon;
	}

	public void setSendInviteUIcon(String sendInviteUIcon) {
		this.sendInviteUIcon = sendInviteUIcon;
	}

	@Override
	public String toString() {
		// The output includes all three fields, and null ones show as "null".
		return "PushInviteInfo [sendInviteUId=" + sendInviteUId + ", sendInviteUName=" + sendInviteUName + ", sendInviteUIcon=" + sendInviteUIcon + "]";
	}
	
}
