/*
 * Round-trips a yyyy-MM-dd HH:mm:ss string through TimeUtil, which must parse it in the default
 * time zone like SimpleDateFormat and format the millis back unchanged.
 */
package com.utils;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;

public class TimeUtilTest {

	@Test
	public void parsesAndFormatsServerDates() throws Exception {
		String date = "2016-03-08 14:05:09";
		long ms = TimeUtil.getTimeStemp(date);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime(), ms);
		assertEquals(date, TimeUtil.changeTimeStempToTime(ms));
	}
}
