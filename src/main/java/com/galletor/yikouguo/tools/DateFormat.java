package com.galletor.yikouguo.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化. Every time value is in milliseconds since the epoch.
 */
public class DateFormat {

	public static String getDateForSeconds(long time, String pattern) {
		return getDateForSeconds(time, new SimpleDateFormat(pattern, Locale.getDefault()));
	}

	public static String getDateForSeconds(long time, SimpleDateFormat sdf) {
		return sdf.format(new Date(time));
	}

	/**
	 * Parses text with the pattern. Text that does not parse gives the current time, because
	 * callers use the result without a null check.
	 */
	public static Date getDate(String text, String pattern) {
		if (text != null) {
			try {
				return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text.trim());
			} catch (ParseException e) {
				Logger.e("DateFormat", "unparseable date: " + text);
			}
		}
		return new Date();
	}
}
