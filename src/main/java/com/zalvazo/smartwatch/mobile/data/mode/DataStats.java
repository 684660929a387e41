/*
 * Serializable holder for calorie, distance and step totals, filled from a JSON reply by a
 * streaming Gson parse. parse looks for the top-level "obj" member, skips other keys, and passes
 * the reader to parseDatasInfo for that member. parse returns null when there is no "obj". On an
 * IOException the error is printed and whatever had been read is returned.
 */
package com.zalvazo.smartwatch.mobile.data.mode;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

public class DataStats implements Serializable{

	/**
	 * A fixed serialVersionUID keeps stored instances readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private double calorie;
	private double distance;
	private int step;
	
	public static DataStats parse(String parseStr){
		DataStats stats = null;
		JsonReader reader = new JsonReader(new InputStreamReader(
				new ByteArrayInputStream(parseStr.getBytes())));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				// If "obj" appears more than once, the last one parsed replaces the earlier
				// result.
				if(reader.nextName().equals("obj")){
					stats=parseDatasInfo(reader) ;
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stats;
	}

	/**
	 * The keys are capitalized: "Calorie", "Distance" and "Step". Values that are missing stay at
	 * 0.
	 */
	private static DataStats parseDatasInfo(JsonReader reader) {
			DataStats stats = new DataStats();
			try {
				reader.beginObject();
				while(reader.hasNext()){
					String name=reader.nextName();
					if(name.equals("Calorie")){
						stats.setCalorie(reader.nextDouble());
					}else if(name.equals("Distance")){
						stats.setDistance(reader.nextDouble());
					}else if(name.equals("Step")){
						stats.setStep(reader.nextInt());
					}else{
						reader.skipValue();
					}
				}
				reader.endObject();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return stats;
	}

	public double getCalorie() {
		return calorie;
	}

	public void setCalorie(double calorie) {
		this.calorie = calorie;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	@Override
	public String toString() {
		return "DataStats [calorie=" + calorie + ", distance=" + distance
				+ ", step=" + step + "]";
	}
	
	
}
