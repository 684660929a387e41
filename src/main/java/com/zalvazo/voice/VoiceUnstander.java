/*
 * Parses one JSON result string into command, service, date, time and text fields, and mirrors the
 * non-null ones into mEvent under the EVENT_KEY names. Each unstandText call clears the previous
 * values first, so the fields and the map describe only the latest result.
 */
package com.zalvazo.voice;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceUnstander {

	
	public final String EVENT_KEY_COMMAND = "cmd";
	public final String EVENT_KEY_SERVICE = "service";
	public final String EVENT_KEY_DATE = "date";
	public final String EVENT_KEY_TIME = "time";
	public final String EVENT_KEY_CONTENT = "content";

	public String cmd = null;
	public String service = null;
	public String date = null;
	public String time = null;
	public String content = null;
	public HashMap<String, String> mEvent = new HashMap<String, String>();
	
	public boolean unstandText(String text){
		reset();
		try {
			JSONObject jsonObject = new JSONObject(text);
			if(jsonObject.has("text"))
				content = jsonObject.getString("text");
			// An operation without a service throws here, so later fields stay null, but fields
			// set before the error still reach the map.
			if(jsonObject.has("operation")){
				cmd = jsonObject.getString("operation");
				service = jsonObject.getString("service");
			}
			// semantic must contain slots.datetime with both date and time; any missing level
			// throws and leaves the remaining fields null.
			if(jsonObject.has("semantic")){
				JSONObject jo = jsonObject.getJSONObject("semantic");
				JSONObject slots = jo.getJSONObject("slots");
				JSONObject datetime  = slots.getJSONObject("datetime");
				date = datetime.getString("date");
				time = datetime.getString("time");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setEventMap();
		// Returns true even when parsing failed.
		return true;
	}
	
	private void reset(){
		mEvent.clear();
		cmd = null;
		service = null;
		date = null;
		time = null;
		content = null;
	}
	
	private void setEventMap(){
		if(cmd != null)
			mEvent.put(EVENT_KEY_COMMAND, cmd);
		if(service != null)
			mEvent.put(EVENT_KEY_SERVICE, service);
		if(date != null)
			mEvent.put(EVENT_KEY_DATE, date);
		if(time != null)
			mEvent.put(EVENT_KEY_TIME, time);
		if(content != null)
			mEvent.put(EVENT_KEY_CONTENT, content);
		
	}
	
	@Override
	public String toString() {
		return mEvent.toString();
	}
	
}
