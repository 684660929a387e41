/*
 * Holds one page of races plus a token for the next page, decoded from a response shaped like
 * {"obj":{"Content":[...],"Page":{"Next":...}}}. parse finds obj, then parseContent sends Content
 * to parseRaces and Page to parseNextPager. Each of these consumes exactly one JSON value, so the
 * enclosing loop stays aligned. For example,
 * {"obj":{"Content":[{"ID":"7","GoalStep":10000}],"Page":{"Next":"p2"}}} yields one RaceInfo with
 * raceId "7" and goalStep 10000, and nextPager "p2".
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RacesList {

	/**
	 * Null when the obj object has no Content key, and an empty list when Content is an empty
	 * array.
	 */
	private List<RaceInfo> races;

	/**
	 * Null when Page or its Next key is absent.
	 */
	private String nextPager;

	public List<RaceInfo> getRaces() {
		return races;
	}

	public void setRaces(List<RaceInfo> races) {
		this.races = races;
	}

	public String getNextPager() {
		return nextPager;
	}

	public void setNextPager(String nextPager) {
		this.nextPager = nextPager;
	}

	@Override
	public String toString() {
		return "RacesList [races=" + races + ", nextPager=" + nextPager + "]";
	}

	/**
	 * Returns null when the top level has no obj key.
	 */
	public static RacesList parse(String parseStr) {
		RacesList mRaces = null;
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(parseStr.getBytes())));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("obj")) {
					mRaces = parseContent(reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mRaces;
	}

	private static RacesList parseContent(JsonReader reader) {
		RacesList mRaces = new RacesList();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("Content")) {
					mRaces.setRaces(parseRaces(reader));
				} else if (name.equals("Page")) {
					mRaces.setNextPager(parseNextPager(reader));
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mRaces;
	}

	/**
	 * Each array element must be an object; its keys map onto RaceInfo as in
	 * RaceMessageInfo.parseRaces, except that only ID sets raceId and the sender and CreateTime
	 * keys are skipped.
	 */
	private static List<RaceInfo> parseRaces(JsonReader reader) {
		List<RaceInfo> mRaces = new ArrayList<RaceInfo>();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				RaceInfo info = new RaceInfo();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("CreateUId")) {
						info.setCreateUid(reader.nextString());
					} else if (name.equals("CreateUName")) {
						info.setCreateUserName(reader.nextString());
					} else if (name.equals("CreateIcon")) {
						info.setCreateIcon(reader.nextString());
					} else if (name.equals("Describe")) {
						info.setDes(reader.nextString());
					} else if (name.equals("EndTime")) {
						info.setStopTime(reader.nextString());
					} else if (name.equals("StartTime")) {
						info.setStartTime(reader.nextString());
					} else if (name.equals("GoalCalorie")) {
						info.setPlanCalorie(reader.nextDouble());
					} else if (name.equals("GoalKM")) {
						info.setPlanMetres(reader.nextDouble());
					} else if (name.equals("GoalStep")) {
						info.setGoalStep(reader.nextInt());
					} else if (name.equals("ID")) {
						info.setRaceId(reader.nextString());
					} else if (name.equals("JoinCount")) {
						info.setUserNumbers(reader.nextInt());
					} else if (name.equals("MyIcon")) {
						info.setUserIcon(reader.nextString());
					} else if (name.equals("MyName")) {
						info.setUserName(reader.nextString());
					} else if (name.equals("MyRank")) {
						info.setUserRank(reader.nextInt());
					} else if (name.equals("MyStep")) {
						info.setUserStep(reader.nextInt());
					} else {
						reader.skipValue();
					}
				}
				// An entry is added once all its keys are read, so after an IOException the
				// returned list holds only the entries whose keys were fully read.
				mRaces.add(info);
				reader.endObject();
			}
			reader.endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mRaces;
	}

	private static String parseNextPager(JsonReader reader) {
		String nextPager = null;
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("Next")) {
					// Only Next is kept from the Page object, and any other paging keys are
					// skipped.
					nextPager =reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nextPager;
	}

}
