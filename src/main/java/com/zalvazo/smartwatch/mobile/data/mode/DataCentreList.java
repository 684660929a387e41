/*
 * Parses a JSON reply with Gson's streaming JsonReader into a page of UserDataCentreInfo records
 * plus a next-page token. parse finds the top-level "obj" member and passes the reader to
 * parseContent, which reads "Content" through parseDataCentres and "Page" through parseNextPager.
 * Each helper must leave the reader just past the value it consumed, because its caller goes on
 * calling hasNext on the same stream. Unknown keys are skipped at every level, and each method
 * prints its own IOException and returns whatever it had built.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DataCentreList {

	private List<UserDataCentreInfo> datas;
	private String nextPager;
	public List<UserDataCentreInfo> getDatas() {
		return datas;
	}
	public void setDatas(List<UserDataCentreInfo> datas) {
		this.datas = datas;
	}
	public String getNextPager() {
		return nextPager;
	}
	public void setNextPager(String nextPager) {
		this.nextPager = nextPager;
	}
	@Override
	public String toString() {
		return "DataCentre [datas=" + datas + ", nextPager=" + nextPager + "]";
	}
	
	/**
	 * Returns null when there is no "obj" member. If obj is present but lacks Content or Page, the
	 * matching field stays null.
	 */
	public static DataCentreList parse(String parseStr){
		DataCentreList mDatas=null;
		// getBytes and InputStreamReader both use the platform default charset, so the text
		// decodes back to what was passed in.
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(parseStr.getBytes())));
		try {
			reader.beginObject();
			while(reader.hasNext()){
				if(reader.nextName().equals("obj")){
					mDatas=parseContent(reader);
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mDatas;
	}
	
	private static DataCentreList parseContent(JsonReader reader){
		DataCentreList mDatas=new DataCentreList();
		try {
			reader.beginObject();
			while(reader.hasNext()){
				String name=reader.nextName();
				// Keys are matched case-sensitively: "Content" and "Page" at this level, and lower
				// camel-case keys inside each record.
				if(name.equals("Content")){
					mDatas.setDatas(parseDataCentres(reader));
				}else if(name.equals("Page")){
					mDatas.setNextPager(parseNextPager(reader));
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mDatas;
	}
	
	private static List<UserDataCentreInfo> parseDataCentres(JsonReader reader){
		List<UserDataCentreInfo> mDatas=new ArrayList<UserDataCentreInfo>();
		try {
			reader.beginArray();
			while(reader.hasNext()){
				reader.beginObject();
				UserDataCentreInfo info=new UserDataCentreInfo();
				while(reader.hasNext()){
					String name=reader.nextName();
					// Each key feeds one setter, and the JSON name can differ from the field name:
					// "locateImg" goes to setRouteImage and "uploudDate" goes to setTime. A change
					// to a JSON key only needs this string changed.
					if(name.equals("iD")){
						info.setId(reader.nextString());
					}else if(name.equals("userId")){
						info.setUserId(reader.nextString());
					}else if(name.equals("userName")){
						info.setUserName(reader.nextString());
					}else if(name.equals("locateImg")){
						info.setRouteImage(reader.nextString());
					}else if(name.equals("uploudDate")){
						info.setTime(reader.nextString());
					}else if(name.equals("step")){
						info.setStep(reader.nextInt());
					}else if(name.equals("distance")){
						// Numbers are read as double and narrowed to float, so 3.1415926535 is
						// stored as about 3.1415927.
						info.setDistance((float)reader.nextDouble());
					}else if(name.equals("calorie")){
						info.setCalorie((float)reader.nextDouble());
					}else if(name.equals("allSleep")){
						info.setSleepTime(reader.nextInt());
					}else if(name.equals("deepSleep")){
						info.setDeepSleepTime(reader.nextInt());
					}else if(name.equals("lightSleep")){
						info.setLightSleepTime(reader.nextInt());
					}else if(name.equals("replayCount")){
						info.setReplyCount(reader.nextInt());
					}
					else{
						reader.skipValue();
					}
				}
				// A record is added even when none of its keys matched, leaving all of its fields
				// at their defaults.
				mDatas.add(info);
				reader.endObject();
			}
			reader.endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mDatas;
	}
	
	private static String parseNextPager(JsonReader reader){
		String nextPager=null;
		try {
			reader.beginObject();
			while(reader.hasNext()){
				String name=reader.nextName();
				if(name.equals("Next")){
					// nextPager stays null when the Page object has no "Next" key.
					nextPager=reader.nextString();
				}else{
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
