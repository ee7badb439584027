package com.zalnolin.fmslib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates stored as ISO-8601 text in UTC, to the millisecond.
 */
public class FMSDate {

	private static SimpleDateFormat format() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String stringFromDate(Date date) {
		return format().format(date);
	}

	/** The fallback is returned for an empty or unreadable string. */
	public static Date dateFromString(String string, Date fallback) {
		if (string == null || string.length() == 0) {
			return fallback;
		}
		try {
			return format().parse(string);
		} catch (ParseException e) {
			return fallback;
		}
	}

	public static Date distantPast() {
		return new Date(0);
	}
}
