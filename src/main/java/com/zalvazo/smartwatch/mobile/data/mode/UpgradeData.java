/*
 * Describes one upgrade package as read by parse from a JSON string with Gson: version number,
 * version name, description, download path and target model. Gson sets the fields directly by
 * name, so the setters serve callers that build an instance by hand. toString lists every field
 * for logging. No version comparison or download takes place in this class.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.Gson;

public class UpgradeData {
	/**
	 * 升级包对应的版本号
	 */
	private int versionCode;
	
	/**
	 * 升级包对应的版本
	 */
	private String version;
	
	/**
	 * 升级信息描述
	 */
	private String upDescribe;
	
	/**
	 * 升级包下载地址
	 */
	private String downPath;
	
	/**
	 * 升级包适用机型
	 */
	private String upModel;
	
	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getUpDescribe() {
		return upDescribe;
	}
	public void setUpDescribe(String upDescribe) {
		this.upDescribe = upDescribe;
	}
	public String getDownPath() {
		return downPath;
	}
	public void setDownPath(String downPath) {
		this.downPath = downPath;
	}
	public String getUpModel() {
		return upModel;
	}
	public void setUpModel(String upModel) {
		this.upModel = upModel;
	}
	
	/**
	 * The JSON keys must match the field names exactly, for example "versionCode": 12 sets
	 * versionCode to 12. A missing versionCode stays 0 and a missing text field stays null, and a
	 * null input string gives null.
	 */
	public static UpgradeData parse(String str) {
        Gson gson = new Gson();
        return gson.fromJson(str, UpgradeData.class);  
	}
	
	@Override
	public String toString() {
		return "UpgradeData [versionCode=" + versionCode + ", version="
				+ version + ", upDescribe=" + upDescribe + ", downPath="
				+ downPath + ", upModel=" + upModel + "]";
	}
	

}
