/*
 * Serializable bean for a watch. It holds the name and address, the anti-lost status, distance and
 * RSSI as ints, a status string, and the ringtone title and URI string. It also holds the firmware
 * and bootloader version names, their numeric codes and their URLs. It has no logic beyond a plain
 * getter and setter for each field, and any field left unset stays null or 0.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import java.io.Serializable;

public class Device implements Serializable{
	/**
	 * A fixed serialVersionUID means adding fields does not make older serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	private String name;
	private String address;
	private int antiLostStatus;
	private int distance;
	private int rssi;
	private String status;
	private String ringToneTitle;
	/**
	 * The ringtone URI is kept as a String because android.net.Uri is not Serializable, and a Uri
	 * field would make serializing this class fail.
	 */
	private String ringToneUriStr;
	private String firmwareVersion;
	private String bootloaderVersion;
	private int firmwareVersionCode;
	private String firmwareUrl;
	private int bootloaderVersionCode;
	private String bootloaderUrl;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public int getAntiLostStatus() {
		return antiLostStatus;
	}
	public void setAntiLostStatus(int antiLostStatus) {
		this.antiLostStatus = antiLostStatus;
	}
	public int getDistance() {
		return distance;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	public int getRssi() {
		return rssi;
	}
	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getRingToneTitle() {
		return ringToneTitle;
	}
	public void setRingToneTitle(String ringToneTitle) {
		this.ringToneTitle = ringToneTitle;
	}
	public String getRingToneUriStr() {
		return ringToneUriStr;
	}
	public void setRingToneUriStr(String ringToneUriStr) {
		this.ringToneUriStr = ringToneUriStr;
	}
	public String getFirmwareVersion() {
		return firmwareVersion;
	}
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	public String getBootloaderVersion() {
		return bootloaderVersion;
	}
	public void setBootloaderVersion(String bootloaderVersion) {
		this.bootloaderVersion = bootloaderVersion;
	}
	
	public int getFirmwareVersionCode() {
		return firmwareVersionCode;
	}
	public void setFirmwareVersionCode(int firmwareVersionCode) {
		this.firmwareVersionCode = firmwareVersionCode;
	}
	public String getFirmwareUrl() {
		return firmwareUrl;
	}
	public void setFirmwareUrl(String firmwareUrl) {
		this.firmwareUrl = firmwareUrl;
	}
	
	public int getBootloaderVersionCode() {
		return bootloaderVersionCode;
	}
	public void setBootloaderVersionCode(int bootloaderVersionCode) {
		this.bootloaderVersionCode = bootloaderVersionCode;
	}
	public String getBootloaderUrl() {
		return bootloaderUrl;
	}
	public void setBootloaderUrl(String bootloaderUrl) {
		this.bootloaderUrl = bootloaderUrl;
	}
	@Override
	public String toString() {
		// Only name, address, antiLostStatus and distance are printed; RSSI, status, ringtone and
		// version fields are left out.
		return "Device [name=" + name + ", address=" + address
				+ ", antiLostStatus=" + antiLostStatus + ", distance="
				+ distance + "]";
	}
	
}
