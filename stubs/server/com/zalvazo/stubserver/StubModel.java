// Stand-in for the app's server (which can't be had): the in-memory records it keeps, and small helpers for
// times and for reading the loosely typed JSON rows that the app uploads.
package com.zalvazo.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class StubModel {

	private StubModel() {
	}

	static final class User {
		String id, userName, pwd, email, comeFrom, bornDate, ftbId;
		String headIcon = "";
		float height, weight;
		int sex;
		boolean hasPos;
		double lat, lng;
		long posMs = Long.MIN_VALUE;
		Set<String> follows = new LinkedHashSet<String>();
	}

	static final class Sport {
		String uid, time;
		long ms;
		int step, model, status;
		double distance, calorie;
	}

	static final class Sleep {
		String uid, time;
		long ms;
		int model, rollover;
	}

	static final class Heart {
		String uid, time;
		long ms;
		int bpm;
	}

	/** One data-centre card: a user's day. */
	static final class Card {
		String id, uid, day, time;
		String routeImg = "";
	}

	/** A comment on a data-centre card (scope = card id) or on a group feed topic (scope = topic id). */
	static final class Comment {
		String id, scope, authorUid, toUid, content, time;
	}

	static final class Group {
		String id, name, createUid, createTime;
		String description = "", notice = "", photo = "";
		Map<String, String> members = new LinkedHashMap<String, String>();
	}

	static final class Race {
		String id, createUid, start, end, describe, createTime;
		long startMs, endMs;
		int goalStep;
		boolean cancelled;
		Map<String, String> members = new LinkedHashMap<String, String>();
	}

	static final class Sos {
		String id, senderUid, time, voiceUrl;
		double lat, lng;
	}

	/** An inbox row: a race invitation (ORDER) or an SOS. */
	static final class Msg {
		String toUid, type, refId, senderUid, time;
	}

	static final class StoredFile {
		String contentType;
		byte[] data;
	}

	static final class Update {
		String deviceType, version, describe, downPath;
		int versionCode;
	}

	// ---- times ----

	static final String TIME = "yyyy-MM-dd HH:mm:ss";
	static final String DAY = "yyyy-MM-dd";

	static String format(long ms) {
		return new SimpleDateFormat(TIME).format(new Date(ms));
	}

	static String day(long ms) {
		return new SimpleDateFormat(DAY).format(new Date(ms));
	}

	static String now() {
		return format(System.currentTimeMillis());
	}

	/** Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; -1 when it is neither. */
	static long parse(String s) {
		if (s == null) {
			return -1;
		}
		s = s.trim();
		String[] patterns = { TIME, "yyyy-MM-dd HH:mm", DAY };
		for (String p : patterns) {
			if (s.length() == p.length()) {
				try {
					SimpleDateFormat f = new SimpleDateFormat(p);
					f.setLenient(false);
					return f.parse(s).getTime();
				} catch (ParseException e) {
					// try the next pattern
				}
			}
		}
		return -1;
	}

	// ---- loosely typed rows ----

	/** The first of the keys that the row has, as a string (null when none). */
	static String str(JsonObject o, String... keys) {
		for (String k : keys) {
			JsonElement e = o.get(k);
			if (e != null && !e.isJsonNull() && e.isJsonPrimitive()) {
				return e.getAsString();
			}
		}
		return null;
	}

	static double num(JsonObject o, double def, String... keys) {
		String s = str(o, keys);
		if (s == null) {
			return def;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A row's time in ms: a time string under one of the string keys, else a number (s or ms) or string. */
	static long rowTime(JsonObject o, String[] stringKeys, String[] numberKeys) {
		String s = str(o, stringKeys);
		long ms = parse(s);
		if (ms >= 0) {
			return ms;
		}
		s = str(o, numberKeys);
		ms = parse(s);
		if (ms >= 0) {
			return ms;
		}
		double n = num(o, -1, numberKeys);
		if (n <= 0) {
			return -1;
		}
		return n > 1e11 ? (long) n : (long) (n * 1000);
	}

	static double toDouble(String s, double def) {
		if (s == null) {
			return def;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static int toInt(String s, int def) {
		return (int) Math.round(toDouble(s, def));
	}

	static boolean empty(String s) {
		return s == null || s.trim().length() == 0 || "null".equals(s);
	}

	static double round2(double d) {
		return Math.round(d * 100) / 100.0;
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
