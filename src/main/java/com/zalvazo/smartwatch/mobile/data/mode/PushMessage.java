/*
 * Decodes a push payload, a JSON object, into a numeric push type, an action type string and a
 * content object whose class depends on the action type. parse streams the text through Gson's
 * JsonReader and hands the Content value to one of four private helpers. Each helper reads one
 * nested object and leaves the reader just past it, so the outer loop can go on to the next key.
 * Unknown keys and unknown action types are skipped, and their fields keep their default values.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

public class PushMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * These are compared with the ActionType string to choose how Content is decoded, and the
	 * match is exact and case-sensitive through equals.
	 */
	public final static String ACTION_TYPE_INVITE = "Invite";
	public final static String ACTION_TYPE_SOS = "SOS";
	public final static String ACTION_TYPE_DATA_CENTRE = "ReplyDataCenter";
	public final static String ACTION_TYPE_GROUP_MESSAGE = "ReplyGroupMessage";

	/**
	 * These are the possible MessageType values; a payload with no MessageType key leaves pushType
	 * at 0, the same as PUSH_TYPE_MESSAGE.
	 */
	public final static int PUSH_TYPE_MESSAGE = 0;
	public final static int PUSH_TYPE_NOTIFICATION = 1;

	private int pushType;

	private String actionType;

	/**
	 * Holds a PushDataCentreInfo, PushGroupMessage, PushSosInfo or PushInviteInfo according to
	 * actionType, or null when Content is absent or the action type is not one of the four;
	 * callers must cast it.
	 */
	private Object content;

	public static PushMessage parse(String parseStr) {
		PushMessage pushMessage = new PushMessage();
		// Both getBytes and InputStreamReader use the platform default charset here.
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(parseStr.getBytes())));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("MessageType")) {
					pushMessage.setPushType(reader.nextInt());
				} else if (name.equals("ActionType")) {
					pushMessage.setActionType(reader.nextString());
				} else if (name.equals("Content")) {
					// ActionType must come before Content in the object; otherwise getActionType()
					// is still null here and equals throws a NullPointerException, which the
					// IOException handler does not catch.
					if (pushMessage.getActionType().equals(ACTION_TYPE_DATA_CENTRE)) {
						pushMessage.setContent(parseDataCentreInfo(reader));
					} else if (pushMessage.getActionType().equals(ACTION_TYPE_GROUP_MESSAGE)) {
						pushMessage.setContent(parseGroupInfo(reader));
					} else if (pushMessage.getActionType().equals(ACTION_TYPE_SOS)) {
						pushMessage.setContent(parseSosInfo(reader));
					} else if (pushMessage.getActionType().equals(ACTION_TYPE_INVITE)) {
						pushMessage.setContent(parseInviteInfo(reader));
					} else {
						// The Content value of an unrecognised action type is still consumed, so
						// the reader stays aligned on the next key.
						reader.skipValue();
					}
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pushMessage;
	}

	/**
	 * Reads the Content object of a ReplyDataCenter push, and the reader must be positioned at the
	 * start of that object; every recognised key is read as a string.
	 */
	private static PushDataCentreInfo parseDataCentreInfo(JsonReader reader) {
		PushDataCentreInfo info = new PushDataCentreInfo();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("DataCenterID")) {
					info.setDataCenterID(reader.nextString());
				} else if (name.equals("ReplyUserId")) {
					info.setReplyUserId(reader.nextString());
				} else if (name.equals("ReplyIcon")) {
					info.setReplyIcon(reader.nextString());
				} else if (name.equals("ReplyUserName")) {
					info.setReplyUserName(reader.nextString());
				} else if (name.equals("AcceptUId")) {
					info.setAcceptUId(reader.nextString());
				} else if (name.equals("AcceptUserName")) {
					info.setAcceptUserName(reader.nextString());
				} else if (name.equals("ReplyContent")) {
					info.setReplyContent(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Follows the same pattern as parseDataCentreInfo for ReplyGroupMessage, adding GroupID and
	 * GroupTitleID; an IOException is caught here, so the caller's loop goes on with whatever was
	 * read.
	 */
	private static PushGroupMessage parseGroupInfo(JsonReader reader) {
		PushGroupMessage info = new PushGroupMessage();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("GroupID")) {
					info.setGroupID(reader.nextString());
				} else if (name.equals("GroupTitleID")) {
					info.setGroupTitleID(reader.nextString());
				} else if (name.equals("ReplyUserId")) {
					info.setReplyUserId(reader.nextString());
				} else if (name.equals("ReplyUserName")) {
					info.setReplyUserName(reader.nextString());
				} else if (name.equals("ReplyIcon")) {
					info.setReplyIcon(reader.nextString());
				} else if (name.equals("AcceptUId")) {
					info.setAcceptUId(reader.nextString());
				} else if (name.equals("AcceptUserName")) {
					info.setAcceptUserName(reader.nextString());
				} else if (name.equals("ReplyContent")) {
					info.setReplyContent(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * Reads the SOS sender's id, name and icon, and skips any other key in the Content object.
	 */
	private static PushSosInfo parseSosInfo(JsonReader reader) {
		PushSosInfo info = new PushSosInfo();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("SendSOSUId")) {
					info.setSendSOSUId(reader.nextString());
				} else if (name.equals("SendSOSUName")) {
					info.setSendSOSUName(reader.nextString());
				} else if (name.equals("SendSOSUIcon")) {
					info.setSendSOSUIcon(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	private static PushInviteInfo parseInviteInfo(JsonReader reader) {
		PushInviteInfo info = new PushInviteInfo();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("SendInviteUId")) {
					info.setSendInviteUId(reader.nextString());
				} else if (name.equals("SendInviteUName")) {
					info.setSendInviteUName(reader.nextString());
				} else if (name.equals("SendInviteUIcon")) {
					info.setSendInviteUIcon(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	public int getPushType() {
		return pushType;
	}

	public void setPushType(int pushType) {
		this.pushType = pushType;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "PushMessage [pushType=" + pushType + ", actionType=" + actionType + ", content=" + content + "]";
	}

}
