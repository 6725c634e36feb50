/*
 * Formats epoch milliseconds with SimpleDateFormat in the default locale and time zone. A new
 * formatter is made on each call, so no SimpleDateFormat instance, which is not thread-safe, is
 * ever shared between threads. getCurrentTimeInString uses the 24-hour DEFAULT_DATE_FORMAT.
 */
package com.fenvoro.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers; times are formatted in the device's time zone.
 */
public class TimeUtils {
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static long getCurrentTimeInLong() {
		return System.currentTimeMillis();
	}

	public static String getCurrentTimeInString() {
		return getTime(getCurrentTimeInLong(), DEFAULT_DATE_FORMAT);
	}

	public static String getTime(long timeInMillis, String format) {
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timeInMillis));
	}
}
