package com.zalvazo.smartwatch.mobile.data.mode;

/**
 * One sport record. UploadService fills it from the local sport table and uploads a Gson array of
 * them ("gson"), so the field names are the uploaded keys: uid, calorie, distance, step,
 * endtime (milliseconds), dbId, model and status. HealthDatas fills it from the server's
 * history download, where the end time arrives as text and goes to sportTime instead.
 */
public class SportInfo {

	private String uid; // 用户ID

	/**
	 * Calories. Kept as double because the download hands it on to SqliteHelper as a Double.
	 */
	private double calorie;

	private double distance;

	private int step;

	/**
	 * End time in milliseconds, set for uploads.
	 */
	private long endtime;

	/**
	 * Local database row id, used to flag the row as uploaded.
	 */
	private int dbId;

	/**
	 * Sport mode code, stored as received.
	 */
	private int model;

	private int status;

	/**
	 * End time as text ("yyyy-MM-dd HH:mm:ss"), set by the history download. It stays null for
	 * uploads, and Gson leaves null fields out.
	 */
	private String sportTime;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public double getCalorie() {
		return calorie;
	}

	public void setCalorie(double calorie) {
		this.calorie = calorie;
	}

	/**
	 * Goes through the float's decimal text, so 12.3f uploads as 12.3 rather than
	 * 12.300000190734863.
	 */
	public void setCalorie(float calorie) {
		this.calorie = Double.parseDouble(Float.toString(calorie));
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Same conversion as setCalorie(float).
	 */
	public void setDistance(float distance) {
		this.distance = Double.parseDouble(Float.toString(distance));
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public void setEndtime(long endtime) {
		this.endtime = endtime;
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public int getModel() {
		return model;
	}

	public void setModel(int model) {
		this.model = model;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSportTime() {
		return sportTime;
	}

	public void setSportTime(String sportTime) {
		this.sportTime = sportTime;
	}

	@Override
	public String toString() {
		return "SportInfo [uid=" + uid + ", calorie=" + calorie + ", distance=" + distance
				+ ", step=" + step + ", endtime=" + endtime + ", dbId=" + dbId + ", model=" + model
				+ ", status=" + status + ", sportTime=" + sportTime + "]";
	}

}
