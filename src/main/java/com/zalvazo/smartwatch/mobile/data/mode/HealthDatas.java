/*
 * Parses a JSON reply into a list of sport records and a list of sleep records, held together as
 * one serializable value. parse finds the "obj" member and passes the reader to parseDatas, which
 * sends the "sports" array to parseSportInfo and the "sleep" array to parseSleepInfo. Those two
 * read each array element into a fresh SportInfo or SleepInfo. All four methods share one
 * JsonReader, so each must consume exactly its own value and leave the reader at the next name.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HealthDatas  implements Serializable{

	private static final long serialVersionUID = 1L;
	private List<SportInfo> mSports;
	private List<SleepInfo> mSleeps;

	

	// 解析数据
	public static HealthDatas parse(String parseStr) {

		// Stays null when there is no "obj" key.
		HealthDatas result = null;

		ByteArrayInputStream is = new ByteArrayInputStream(parseStr.getBytes());

		JsonReader r = null;
		r = new JsonReader(new InputStreamReader(is));
		try {
			r.beginObject();
			while (r.hasNext()) {
				String name = r.nextName();
				if (name.equals("obj")) {
					result = parseDatas(r);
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

	private static HealthDatas parseDatas(JsonReader r) {

		// A missing "sports" or "sleep" key leaves that list null rather than empty, and a
		// repeated key replaces the earlier list.
		HealthDatas datas = new HealthDatas();

		try {
			r.beginObject();
			while (r.hasNext()) {
				String itemName = r.nextName();
				if (itemName.equals("sports")) {
					List<SportInfo> sports = parseSportInfo(r);
					datas.setSports(sports);
				}
				else if (itemName.equals("sleep")) {
					List<SleepInfo> sleeps = parseSleepInfo(r);
					datas.setSleeps(sleeps);
				}
				else {
					r.skipValue();
				}
			}
			r.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return datas;

	}

	private static List<SportInfo> parseSportInfo(JsonReader r) {

		// An empty JSON array gives an empty list. If an IOException occurs midway, the objects
		// already finished stay in the list and are returned.
		List<SportInfo> sports = new ArrayList<SportInfo>();

		try {
			r.beginArray();
			while (r.hasNext()) {
				r.beginObject();
				SportInfo info = new SportInfo();
				while (r.hasNext()) {
					String itemName = r.nextName();

					if (itemName.equals("userId")) {
						// The JSON "userId" maps to uid and "endtime" maps to the sport time, so
						// the JSON names differ from the setter names.
						info.setUid(r.nextString());
					} else if (itemName.equals("calorie")) {
						info.setCalorie(r.nextDouble());
					} else if (itemName.equals("distance")) {
						info.setDistance(r.nextDouble());
					} else if (itemName.equals("endtime")) {
						info.setSportTime(r.nextString());
					} else if (itemName.equals("model")) {
						info.setModel(r.nextInt());
					} else if (itemName.equals("step")) {
						info.setStep(r.nextInt());
					} else if (itemName.equals("status")) {
						info.setStatus(r.nextInt());
					}
					
				    else {
						r.skipValue();
					}
				}
				// The record is added once its keys are read, so list order matches array order.
				// Unknown keys were skipped, so endObject finds the object fully consumed.
				sports.add(info);
				r.endObject();
			}

			r.endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sports;

	}

	private static List<SleepInfo> parseSleepInfo(JsonReader r) {

		List<SleepInfo> sleeps = new ArrayList<SleepInfo>();

		try {
			r.beginArray();
			while (r.hasNext()) {
				r.beginObject();
				SleepInfo info = new SleepInfo();
				while (r.hasNext()) {
					String itemName = r.nextName();
					if (itemName.equals("userId")) {
						info.setUid(r.nextString());
					} else if (itemName.equals("endtime")) {
						// As with sports, "endtime" becomes the sleep time.
						info.setSleepTime(r.nextString());
					} else if (itemName.equals("model")) {
						info.setModel(r.nextInt());
					} else if (itemName.equals("rollover")) {
						info.setRollover(r.nextInt());
					} else {
						r.skipValue();
					}
				}
				sleeps.add(info);
				r.endObject();
			}

			r.endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sleeps;

	}

	public List<SportInfo> getSports() {
		return mSports;
	}

	public void setSports(List<SportInfo> mSports) {
		this.mSports = mSports;
	}

	public List<SleepInfo> getSleeps() {
		return mSleeps;
	}

	public void setSleeps(List<SleepInfo> mSleeps) {
		this.mSleeps = mSleeps;
	}

	@Override
	public String toString() {
		return "HealthDatas [mSports=" + mSports.toString() + ", mSleeps=" + mSleeps.toString() + "]";
	}
	
	

}
