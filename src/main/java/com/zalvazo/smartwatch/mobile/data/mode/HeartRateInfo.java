package com.zalvazo.smartwatch.mobile.data.mode;

/**
 * One heart-rate sample. Read from the local heart-rate table for the review screen, and uploaded by
 * UploadService as a Gson array ("heart"), so the field names are the uploaded keys: userID, BPM and
 * rateTime (milliseconds).
 */
public class HeartRateInfo {

	/**
	 * Local database row id, used to flag the row as uploaded. It is not part of the upload.
	 */
	private transient int _id;

	private String userID;

	/**
	 * Beats per minute.
	 */
	private int BPM;

	/**
	 * Time of the sample, in milliseconds.
	 */
	private long rateTime;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public int getBPM() {
		return BPM;
	}

	public void setBPM(int BPM) {
		this.BPM = BPM;
	}

	public long getRateTime() {
		return rateTime;
	}

	public void setRateTime(long rateTime) {
		this.rateTime = rateTime;
	}

	@Override
	public String toString() {
		return "HeartRateInfo [_id=" + _id + ", userID=" + userID + ", BPM=" + BPM
				+ ", rateTime=" + rateTime + "]";
	}

}
