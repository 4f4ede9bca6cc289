/*
 * Stand-in for AndBase's com.ab.util.AbDateUtil (no registry serves AndBase): the date helpers the
 * app calls, written from their callers.
 */
package com.ab.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AbDateUtil {

	private static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/** Whole hours from date2 to date1, both in milliseconds. */
	public static int getOffectHour(long date1, long date2) {
		return (int) ((date1 - date2) / 3600000L);
	}

	/** Parses the text with the pattern; null when it does not fit. */
	public static Date getDateByFormat(String strDate, String format) {
		try {
			return new SimpleDateFormat(format).parse(strDate);
		} catch (ParseException e) {
			return null;
		}
	}

	/** The Chinese weekday of the date, "星期日" to "星期六"; null when it does not parse. */
	public static String getWeekNumber(String strDate, String inFormat) {
		Date date = getDateByFormat(strDate, inFormat);
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return WEEK[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}
}
