package com.zalvazo.smartwatch.mobile.data.mode;

/**
 * One row of the message inbox (see MessageInfos). The type names the kind of content:
 * "RACE_INVITE" carries a RaceMessageInfo, "SOS" a SosInfo. Callers cast getContent() by type.
 */
public class MessageItem {

	/**
	 * "RACE_INVITE" or "SOS".
	 */
	private String type;

	private Object content;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(RaceMessageInfo content) {
		this.content = content;
	}

	public void setContent(SosInfo content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "MessageItem [type=" + type + ", content=" + content + "]";
	}

}
