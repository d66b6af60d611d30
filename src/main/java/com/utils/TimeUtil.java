package com.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions between the server's "yyyy-MM-dd HH:mm:ss" dates and millisecond timestamps.
 */
public class TimeUtil {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** The date's time in ms; 0 when it can't be parsed. */
	public static long getTimeStemp(String date) {
		try {
			return new SimpleDateFormat(FORMAT, Locale.getDefault()).parse(date).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/** A ms timestamp as "yyyy-MM-dd HH:mm:ss". */
	public static String changeTimeStempToTime(long ms) {
		return new SimpleDateFormat(FORMAT, Locale.getDefault()).format(new Date(ms));
	}

	/**
	 * A timestamp given as text (ms, or seconds when it has at most 10 digits) as
	 * "yyyy-MM-dd HH:mm:ss"; text that is not a number (already a date) is returned as it is.
	 */
	public static String changeTimeStempToTime1(String date) {
		if (date == null || !date.trim().matches("\\d+")) {
			return date;
		}
		String digits = date.trim();
		long time = Long.parseLong(digits);
		if (digits.length() <= 10) {
			time *= 1000;
		}
		return changeTimeStempToTime(time);
	}
}
