/*
 * Splits a byte packet into a type byte, a flag byte and a two-byte payload. parseWlostData is the
 * only builder shown, and toString prints the payload bytes as numbers.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import java.util.Arrays;

public class WlostData {
	
	private int ptype;
	
	private int flag;
	
	private byte[] pdata;
	
	/**
	 * Reads index 2 as ptype, index 3 as flag and indexes 4 and 5 as pdata, and returns null for
	 * null or empty input. Lengths 1 to 3 throw ArrayIndexOutOfBoundsException. Shorter packets
	 * are padded with zeros, so a length of 5 gives pdata {data[4], 0}. Bytes are signed, so 0xFF
	 * is stored as -1.
	 */
	public static WlostData parseWlostData(byte[] data) {
		WlostData wlostData = null;
		if (data != null && data.length != 0) {
			wlostData = new WlostData();
			wlostData.setPtype(data[2]);
			wlostData.setFlag(data[3]);
			wlostData.setPdata(Arrays.copyOfRange(data, 4, 6));
		}
		return wlostData;
	}
	
	public int getPtype() {
		return ptype;
	}
	public void setPtype(int ptype) {
		this.ptype = ptype;
	}
	public byte[] getPdata() {
		return pdata;
	}
	public void setPdata(byte[] pdata) {
		this.pdata = pdata;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}

	@Override
	public String toString() {
		return "WlostData [ptype=" + ptype + ", flag=" + flag + ", pdata="
				+ Arrays.toString(pdata) + "]";
	}
	
	

}
