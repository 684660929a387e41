/*
 * Parses a paged message list from JSON into a serializable holder of MessageItem entries plus a
 * next-page marker. parse locates "obj" and calls parseContent, which sends the "Content" array to
 * parseItems and the "Page" object to parseNextPager. parseItems wraps each "ORDER" value, read by
 * RaceMessageInfo.parseRaces, as a "RACE_INVITE" item, and each "SOS" value, read by
 * SosInfo.parseOneSosInfo, as an "SOS" item, keeping array order.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessageInfos implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<MessageItem> mMessages;
	/**
	 * Holds the value of "Next" inside "Page", and is null when that key is absent.
	 */
	private String nextPager;

	@Override
	public String toString() {
		// Only the message list is printed, and nextPager is left out.
		return "MessageInfos [mMessages=" + mMessages + "]";
	}

	public List<MessageItem> getmMessages() {
		return mMessages;
	}

	public void setmMessages(List<MessageItem> mMessages) {
		this.mMessages = mMessages;
	}

	public String getNextPager() {
		return nextPager;
	}

	public void setNextPager(String nextPager) {
		this.nextPager = nextPager;
	}

	// 解析数据
	public static MessageInfos parse(String parseStr) {

		// Stays null if the top-level object has no "obj" key.
		MessageInfos result = null;

		ByteArrayInputStream is = new ByteArrayInputStream(parseStr.getBytes());

		JsonReader r = null;
		r = new JsonReader(new InputStreamReader(is));
		
		try {
			r.beginObject();
			while (r.hasNext()) {
				String name = r.nextName();
				if (name.equals("obj")) {
					result = parseContent(r);
				} else {
					r.skipValue();
				}

			}
			r.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;

	}

	private static MessageInfos parseContent(JsonReader r) {

		MessageInfos info = new MessageInfos();
		try {
			r.beginObject();
			while (r.hasNext()) {
				String itemName = r.nextName();
				if (itemName.equals("Content")) {
					info.setmMessages(parseItems(info,r));
				} else if (itemName.equals("Page")) {
					info.setNextPager(parseNextPager(r));
				}
				else {
					r.skipValue();
				}
			}
			r.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return info;

	}

	
	private static List<MessageItem> parseItems(MessageInfos info, JsonReader r) {

		List<MessageItem> items = new ArrayList<MessageItem>();

		try {
			r.beginArray();
			while (r.hasNext()) {
				r.beginObject();
				// One array element can give zero, one or two items: an element with both "ORDER"
				// and "SOS" adds two, and one with neither adds none.
				while (r.hasNext()) {
					String itemName = r.nextName();
					if (itemName.equals("ORDER")) {
						//RACE_INVITE
						RaceMessageInfo raceInfo = RaceMessageInfo.parseRaces(r);
						// parseRaces must consume exactly the ORDER value, so the reader is at the
						// next name when the loop continues. The same holds for parseOneSosInfo
						// below.
						MessageItem item = new MessageItem();
						item.setContent(raceInfo);
						item.setType("RACE_INVITE");
						items.add(item);
					} 
					
					else if (itemName.equals("SOS")) {
						//SOS
						SosInfo sosInfo = SosInfo.parseOneSosInfo(r);
						MessageItem item = new MessageItem();
						item.setContent(sosInfo);
						item.setType("SOS");
						items.add(item);
					}
					else {
						r.skipValue();
					}
				}
				r.endObject();
			}

			r.endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return items;

	}
	

	private static String parseNextPager(JsonReader r) {

		// Returns null if the Page object has no "Next" key, and a repeated key keeps the last
		// value.
		String next = null;

		try {
			r.beginObject();
			while (r.hasNext()) {
				String itemName = r.nextName();
				if (itemName.equals("Next")) {
					next = r.nextString();
				}
				else {
					r.skipValue();
				}
			}
			r.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return next;

	}
	
}
