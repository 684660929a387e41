/*
 * Holds one scanned Bluetooth LE device: its name, RSSI, distance, address, a care flag, and
 * length, type and data fields. parseScanRecord accepts the device only when its name matches one
 * of the DEVICE_NAME entries and otherwise returns null. It never reads the scanRecord bytes, so
 * length, type and data stay 0, 0 and null.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

public class AdRecord {
	/**
	 * Colon-separated list of accepted device names; parseScanRecord splits it, so adding a name
	 * means appending ':' and that name.
	 */
	private static final String DEVICE_NAME="LY-B02:LY-B03";
	private int length;         // Length of this data including the data type byte
    private int type;           // Data type defined at Bluetooth Generic Access Profile Specification
    private WlostData wlostData;
    private String name;
    private int rssi;
    private double distance;
    private String maccAdress;
    private boolean isCare=false;
    
	public AdRecord(int length, int type, WlostData wlostData, String name,
			int rssi, double distance,String maccAdres,boolean isCare) {
		super();
		this.length = length;
		this.type = type;
		this.wlostData = wlostData;
		this.name=name;
		this.rssi=rssi;
		this.distance=distance;
		this.maccAdress=maccAdres;
		this.isCare=isCare;
	}
	/***
	 * 解析当前广播的device
	 * @param name 当前搜索到的device name
	 * @param rssi 当前device rssi
	 * @param scanRecord 扫描到的信息
	 * @return
	 */
	public static AdRecord parseScanRecord(String name, int rssi,double distance, String mAdress, byte[] scanRecord){
		boolean isDevice=false;
		// Splitting on ':' gives two names. Matching is exact and case-sensitive, and a null name
		// never matches because equals(null) returns false.
		String[] deviceNames=DEVICE_NAME.split(":");
		for(String str:deviceNames){
			if(str.equals(name)){
				isDevice=true;
				break;
			}
		}
		AdRecord adRecord=null;
		if(isDevice){
			boolean isCare=false;
			// A fresh record always starts with isCare false; callers change it through setCare.
			adRecord=new AdRecord(0,0,null,name, rssi,distance, mAdress, isCare);
		}
		return adRecord;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public WlostData getData() {
		return wlostData;
	}
	public void setData(WlostData wlostData) {
		this.wlostData = wlostData;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getRssi() {
		return rssi;
	}
	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public String getMaccAdress() {
		return maccAdress;
	}
	public void setMaccAdress(String maccAdress) {
		this.maccAdress = maccAdress;
	}
	
	public boolean isCare() {
		return isCare;
	}
	public void setCare(boolean isCare) {
		this.isCare = isCare;
	}
	@Override
	public String toString() {
		// Leaves out distance, the address and the care flag.
		return "AdRecord [length=" + length + ", type=" + type + ", name="
				+ name + ", rssi=" + rssi + ", wlostData=" + wlostData + "]";
	}
    
}
