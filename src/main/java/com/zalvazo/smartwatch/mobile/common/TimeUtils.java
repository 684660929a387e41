package com.zalvazo.smartwatch.mobile.common;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and time helpers. Times travel through the app, the database and the server as
 * "yyyy-MM-dd HH:mm:ss" strings in local time, and days as "yyyy-MM-dd". Every method parses with
 * that format unless told otherwise, and an unparsable time counts as 0 (the epoch) instead of
 * throwing.
 */
public class TimeUtils {

	private static final String TAG = "TimeUtils";

	public static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	public static final String FORMAT_DATE = "yyyy-MM-dd";

	// Tried in order when a time string is parsed: a full time, one without seconds, a day.
	private static final String[] PARSE_FORMATS = { FORMAT_DATE_TIME, "yyyy-MM-dd HH:mm", FORMAT_DATE };

	/** Now as "yyyy-MM-dd HH:mm:ss". */
	public static String getCurrentTime() {
		return new SimpleDateFormat(FORMAT_DATE_TIME).format(new Date());
	}

	public static int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * Milliseconds since the epoch for a "yyyy-MM-dd HH:mm:ss" time. "yyyy-MM-dd HH:mm" and
	 * "yyyy-MM-dd" are accepted too. null or an unparsable string gives 0.
	 */
	public static long getTimeStamp(String time) {
		Date date = parse(time);
		return date == null ? 0 : date.getTime();
	}

	/** When an alarm set for the given "yyyy-MM-dd HH:mm:ss" time goes off, in epoch ms. */
	public static long getTimeTrigger(String time) {
		return getTimeStamp(time);
	}

	/**
	 * A time given in seconds since the epoch, as "yyyy-MM-dd HH:mm:ss". For example
	 * getDisplayTime(0) is midnight of 1970-01-01 UTC in local time.
	 */
	public static String getDisplayTime(long seconds) {
		return new SimpleDateFormat(FORMAT_DATE_TIME).format(new Date(seconds * 1000));
	}

	/**
	 * The day that is days days before today, in the given pattern. getLastDays(0, "yyyy-MM-dd")
	 * is today, getLastDays(1, ...) yesterday.
	 */
	public static String getLastDays(int days, String pattern) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -days);
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}

	/**
	 * The start (00:00:00) of the day days days before today, in the given pattern. With
	 * "yyyy-MM-dd" it equals getLastDays; with "yyyy-MM-dd HH:mm:ss" it ends in "00:00:00", so it
	 * can open a time range.
	 */
	public static String getSpecifyDatas(int days, String pattern) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -days);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}

	/**
	 * Day index + 1 of the current month, in the given pattern: index 0 is the first of the month
	 * and index getActualMaximum(DAY_OF_MONTH) - 1 the last day.
	 */
	public static String getDaysByDayOfMonth(int index, String pattern) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.DAY_OF_MONTH, index);
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}

	/**
	 * The "yyyy-MM-dd HH:mm:ss" time that is seconds seconds earlier than time. For example
	 * ("2015-03-01 00:02:00", 300) gives "2015-02-28 23:57:00". An unparsable time is returned
	 * unchanged.
	 */
	public static String getLastTimeSec(String time, int seconds) {
		Date date = parse(time);
		if (date == null)
			return time;
		return new SimpleDateFormat(FORMAT_DATE_TIME).format(new Date(date.getTime() - seconds * 1000L));
	}

	/** end - start in milliseconds; negative when end is earlier. */
	public static long getOffsetTimes(String start, String end) {
		return getTimeStamp(end) - getTimeStamp(start);
	}

	/** end - start in whole seconds (truncated toward zero). */
	public static long getTimeOffsetSecond(String start, String end) {
		return getOffsetTimes(start, end) / 1000;
	}

	/** end - start in whole minutes (truncated toward zero). */
	public static long getTimeOffsetMinute(String start, String end) {
		return getOffsetTimes(start, end) / (1000 * 60);
	}

	/**
	 * The time of day of a "yyyy-MM-dd HH:mm:ss" time as "HH:mm". An unparsable time is returned
	 * unchanged.
	 */
	public static String DateFormat(String time) {
		Date date = parse(time);
		if (date == null)
			return time;
		return new SimpleDateFormat("HH:mm").format(date);
	}

	/**
	 * A "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") time in another pattern, for example
	 * dateFromatConvert("2015-03-08 10:00:00", "MM'-'dd") gives "03-08". An unparsable time is
	 * returned unchanged.
	 */
	public static String dateFromatConvert(String time, String pattern) {
		Date date = parse(time);
		if (date == null)
			return time;
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Reformats time from the fromPattern to the toPattern. An unparsable time is returned
	 * unchanged.
	 */
	public static String convertTimeFormat(String time, String fromPattern, String toPattern) {
		if (time == null)
			return null;
		try {
			Date date = new SimpleDateFormat(fromPattern).parse(time);
			return new SimpleDateFormat(toPattern).format(date);
		} catch (ParseException e) {
			Log.w(TAG, "convertTimeFormat: " + time + " does not match " + fromPattern);
			return time;
		}
	}

	/** The day of a "yyyy-MM-dd HH:mm:ss" time as "yyyy-MM-dd", for list section headers. */
	public static String convertTimeFormat(String time) {
		return dateFromatConvert(time, FORMAT_DATE);
	}

	/**
	 * The start of the day of a "yyyy-MM-dd HH:mm:ss" time in epoch ms, so every time of one day
	 * gives the same value. 0 when the time cannot be parsed.
	 */
	public static long getTimeLong(String time) {
		Date date = parse(time);
		if (date == null)
			return 0;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	private static Date parse(String time) {
		if (time == null)
			return null;
		String trimmed = time.trim();
		for (int i = 0; i < PARSE_FORMATS.length; i++) {
			try {
				return new SimpleDateFormat(PARSE_FORMATS[i]).parse(trimmed);
			} catch (ParseException e) {
				// try the next, shorter format
			}
		}
		Log.w(TAG, "unparsable time: " + time);
		return null;
	}
}
