/*
 * Turns a JSON reply string into a serializable pair of counts, one for sport records and one for
 * sleep records. parse walks the top-level object and hands the reader to parseHealthDataCount at
 * the "obj" key, which reads the integers "sportCount" and "sleepCount" and skips any other key.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

public class HealthDataCount implements Serializable {

	private static final long serialVersionUID = 1L;

	private int mHealthSportCount;
	private int mHealthSleepCount;

	// 解析数据
	public static HealthDataCount parse(String parseStr) {

		// Stays null when the top-level object has no "obj" key, so callers must check for null.
		HealthDataCount result = null;

		ByteArrayInputStream is = new ByteArrayInputStream(parseStr.getBytes());

		JsonReader r = null;
		r = new JsonReader(new InputStreamReader(is));
		try {
			r.beginObject();
			while (r.hasNext()) {
				String name = r.nextName();
				if (name.equals("obj")) {
					result = parseHealthDataCount(r);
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

	private static HealthDataCount parseHealthDataCount(JsonReader r) {

		// A missing key leaves its count at 0, so {"sportCount":3} gives sport 3 and sleep 0.
		HealthDataCount info = new HealthDataCount();
		try {
			r.beginObject();
			while (r.hasNext()) {
				String itemName = r.nextName();
				if (itemName.equals("sportCount")) {
					info.setHealthSportCount(r.nextInt());
				}
				else if (itemName.equals("sleepCount")) {
					info.setHealthSleepCount(r.nextInt());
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

	public int getHealthSportCount() {
		return mHealthSportCount;
	}

	public void setHealthSportCount(int mHealthSportCount) {
		this.mHealthSportCount = mHealthSportCount;
	}

	public int getHealthSleepCount() {
		return mHealthSleepCount;
	}

	public void setHealthSleepCount(int mHealthSleepCount) {
		this.mHealthSleepCount = mHealthSleepCount;
	}

	@Override
	public String toString() {
		return "HealthDataCount [mHealthSportCount=" + mHealthSportCount + ", mHealthSleepCount=" + mHealthSleepCount + "]";
	}
}
