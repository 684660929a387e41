package com.zalvazo.smartwatch.mobile.data.mode;

/**
 * One reminder slot of the alarm settings screen, stored in the alarm table of SqliteHelper.
 * The slot is identified by eventId, which AlarmSettingFragment sets to the id of the slot's switch.
 */
public class AlarmEvent {

	/**
	 * Slot id; the view id of the slot's switch, also used as the alarm request id.
	 */
	private int eventId;

	/**
	 * Alarm time as text, "yyyy-MM-dd HH:mm:ss".
	 */
	private String time;

	/**
	 * Label shown when the alarm fires.
	 */
	private String event;

	private boolean enabled;

	/**
	 * Owner of the row; the table is filtered by it, so it is only written here.
	 */
	private String uid;

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public String toString() {
		return "AlarmEvent [eventId=" + eventId + ", time=" + time + ", event=" + event
				+ ", enabled=" + enabled + ", uid=" + uid + "]";
	}

}
