/*
 * Holds the sender id, name and icon of an SOS push; PushMessage.parseSosInfo fills them from the
 * SendSOSUId, SendSOSUName and SendSOSUIcon keys, and a key that is not present leaves its field
 * null.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import java.io.Serializable;

public class PushSosInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sendSOSUId;

	private String sendSOSUName;

	private String sendSOSUIcon;

	public String getSendSOSUId() {
		return sendSOSUId;
	}

	public void setSendSOSUId(String sendSOSUId) {
		this.sendSOSUId = sendSOSUId;
	}

	public String getSendSOSUName() {
		return sendSOSUName;
	}

	public void setSendSOSUName(String sendSOSUName) {
		this.sendSOSUName = sendSOSUName;
	}

	public String getSendSOSUIcon() {
		return sendSOSUIcon;
	}

	public void setSendSOSUIcon(String sendSOSUIcon) {
		this.sendSOSUIcon = sendSOSUIcon;
	}

	@Override
	public String toString() {
		return "PushSosInfo [sendSOSUId=" + sendSOSUId + ", sendSOSUName=" + sendSOSUName + ", sendSOSUIcon="
				+ sendSOSUIcon + "]";
	}

}
