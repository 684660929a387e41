/*
 * Holds one SOS request read from JSON with Gson's streaming JsonReader, plus a local flag for
 * whether its voice recording is playing. parse opens the outer object, finds the "obj" key and
 * hands the same reader to parseSosInfo, which walks an array of objects. For each object it maps
 * the known keys onto setters and skips any other key, and parseOneSosInfo does the same mapping
 * for a single object. A thrown IOException is printed, and the caller gets back whatever was
 * built before it.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SosInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/*
	 *  obj = ['senderUId', 'senderUserIcon', 'senderUserName', 'latitude', 
			   'longitude', 'currentTime', 'voices']
	 */
	
	private String requestUid;
	private String requestUserIcon;
	private String requestUserName;
	private double longitude;
	private double latitude;
	private String time;
	private String voiceUrl;
	
	/**
	 * Set only by callers: the parsers never touch it and toString leaves it out.
	 */
	private boolean isPlaying; //是否在播放音频记录
	
	/**
	 * Returns null when the outer object has no "obj" key or an IOException occurs before it is
	 * read; if "obj" appears twice, the later array replaces the earlier list. A null parseStr
	 * throws NullPointerException, and getBytes uses the platform default charset.
	 */
	public static List<SosInfo> parse(String parseStr) {
		
		JsonReader reader = null;
		List<SosInfo> sosInfos = null;
		
		try {
			 reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(parseStr.getBytes())));
			 reader.beginObject();
			 while (reader.hasNext()) {
				// nextName must be consumed before its value, and skipValue discards a whole value
				// of another key, nested objects and arrays included.
				if (reader.nextName().equals("obj")) {
					sosInfos = parseSosInfo(reader);
				} else {
					reader.skipValue();
				}
			}
			 reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sosInfos;
	}
	
	/**
	 * Expects the reader to sit just before an array whose every element is an object. It never
	 * returns null: an empty array gives an empty list, and a failure mid-array returns the
	 * entries already added. A value of the wrong kind, such as an object under "senderUId", makes
	 * JsonReader throw IllegalStateException, which is not caught here.
	 */
	public static List<SosInfo> parseSosInfo(JsonReader reader) {
		
		List<SosInfo> sosInfos = new ArrayList<SosInfo>();
		
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				SosInfo sosInfo = new SosInfo();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("senderUId")) {
						sosInfo.setRequestUid(reader.nextString());
					} else if (name.equals("senderUserIcon")) {
						sosInfo.setRequestUserIcon(reader.nextString());
					} else if (name.equals("senderUserName")) {
						sosInfo.setRequestUserName(reader.nextString());
					} else if (name.equals("latitude")) {
						// nextDouble also accepts a numeric string, so both 22.5 and "22.5" store
						// 22.5.
						sosInfo.setLatitude(reader.nextDouble());
					} else if (name.equals("longitude")) {
						sosInfo.setLongitude(reader.nextDouble());
					} else if (name.equals("currentTime")) {
						sosInfo.setTime(reader.nextString());
					} else if (name.equals("voices")) {
						sosInfo.setVoiceUrl(reader.nextString());
					} else {
						reader.skipValue();
					}
				}
				// The entry is added before endObject, so it stays in the list even if closing the
				// object fails.
				sosInfos.add(sosInfo);
				reader.endObject();
			}
			reader.endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sosInfos;
	}

	/**
	 * Fields are filled into a separate info and copied into the result only after the loop. If
	 * reading fails partway, the blank object from the first line is returned instead of a
	 * half-filled one.
	 */
	public static SosInfo parseOneSosInfo(JsonReader reader) {
		SosInfo sosInfo = new SosInfo();
		try {
			reader.beginObject();
			SosInfo info = new SosInfo();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("senderUId")) {
					info.setRequestUid(reader.nextString());
				} 
				else if (name.equals("senderUserIcon")) {
					info.setRequestUserIcon(reader.nextString());
				} 
				else if (name.equals("senderUserName")) {
					info.setRequestUserName(reader.nextString());
				} 
				else if (name.equals("latitude")) {
					info.setLatitude(reader.nextDouble());
				} 
				else if (name.equals("longitude")) {
					info.setLongitude(reader.nextDouble());
				} 
				else if (name.equals("currentTime")) {
					info.setTime(reader.nextString());
				} 
				else if (name.equals("voices")) {
					info.setVoiceUrl(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			sosInfo = info;
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return sosInfo;
	}
	
    public String getRequestUid() {
		return requestUid;
	}
	public void setRequestUid(String requestUid) {
		this.requestUid = requestUid;
	}
	
	public String getRequestUserIcon() {
		return requestUserIcon;
	}
	public void setRequestUserIcon(String requestUserIcon) {
		this.requestUserIcon = requestUserIcon;
	}
	
	public String getRequestUserName() {
		return requestUserName;
	}
	public void setRequestUserName(String requestUserName) {
		this.requestUserName = requestUserName;
	}
	
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	
	public String getVoiceUrl() {
		return voiceUrl;
	}
	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}

	public boolean isPlaying() {
		return isPlaying;
	}
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	@Override
	public String toString() {
		return "SosInfo [requestUid=" + requestUid + ", requestUserIcon="
				+ requestUserIcon + ", requestUserName=" + requestUserName
				+ ", longitude=" + longitude + ", latitude=" + latitude
				+ ", time=" + time + ", voiceUrl=" + voiceUrl + "]";
	}
	
}
