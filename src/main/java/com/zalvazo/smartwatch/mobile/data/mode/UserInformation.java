package com.zalvazo.smartwatch.mobile.data.mode;

/**
 * Profile values that AppServerManager.saveUserInfomation copies into AppConfig. No present code
 * builds one, so it carries only the getters that method reads.
 */
public class UserInformation {

	private String headIcon;

	private String bornDate;

	private int sex;

	private float height;

	private float weight;

	public String getHeadIcon() {
		return headIcon;
	}

	public String getBornDate() {
		return bornDate;
	}

	public int getSex() {
		return sex;
	}

	public float getHeight() {
		return height;
	}

	public float getWeight() {
		return weight;
	}

	@Override
	public String toString() {
		return "UserInformation [headIcon=" + headIcon + ", bornDate=" + bornDate + ", sex=" + sex
				+ ", height=" + height + ", weight=" + weight + "]";
	}

}
