/*
 * Reads date texts through parse, which gives -1 for text it can't read, so the text overloads
 * hand such input back unchanged; calendar days are compared through dayIndex.
 */
package com.app.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the screens show them. A date given as text is either epoch milliseconds or
 * "yyyy-MM-dd HH:mm:ss" (or a shorter start of it).
 */
public class DateUtils {

	private static final long MINUTE = 60 * 1000L;

	private static final long DAY = 24 * 60 * MINUTE;

	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	public static String getNowDateFormat(String pattern) {
		return getDateFormat(System.currentTimeMillis(), pattern);
	}

	/**
	 * Now plus the given number of days, as epoch milliseconds in text.
	 */
	public static String getNowDate(int days) {
		// days is widened to long by DAY, so a large count does not overflow int.
		return String.valueOf(System.currentTimeMillis() + days * DAY);
	}

	public static String getDateFormat(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	/**
	 * The date text in another pattern; the text itself when it can't be read.
	 */
	public static String getDateFormat(String date, String pattern) {
		long time = parse(date);
		return time < 0 ? date : getDateFormat(time, pattern);
	}

	/**
	 * "刚刚" within a minute, minutes or hours ago within a day, "昨天 HH:mm", then the date.
	 */
	public static String getTimeDisplay(long time) {
		long now = System.currentTimeMillis();
		long ago = now - time;
		// A time in the future gives a negative ago and so shows as "刚刚".
		if (ago < MINUTE) {
			return "刚刚";
		}
		if (ago < 60 * MINUTE) {
			// 150000 ms ago gives 2, so "2分钟前"; the division rounds down.
			return ago / MINUTE + "分钟前";
		}
		if (ago < DAY) {
			return ago / (60 * MINUTE) + "小时前";
		}
		// Reached only past 24 hours, so "昨天" needs both the previous calendar day and more than a
		// day gone.
		if (dayIndex(now) - dayIndex(time) == 1) {
			return "昨天 " + getDateFormat(time, "HH:mm");
		}
		// The same year shows month and day, another year the full date.
		if (getDateFormat(now, "yyyy").equals(getDateFormat(time, "yyyy"))) {
			return getDateFormat(time, "MM-dd HH:mm");
		}
		return getDateFormat(time, "yyyy-MM-dd");
	}

	public static String getTimeDisplay(String date) {
		long time = parse(date);
		return time < 0 ? date : getTimeDisplay(time);
	}

	/**
	 * "今天" for today, otherwise the month and day.
	 */
	public static String getUserInfoTopicTimeDisplay(long time) {
		if (dayIndex(time) == dayIndex(System.currentTimeMillis())) {
			return "今天";
		}
		return getDateFormat(time, "MM月dd日");
	}

	public static boolean isToday(String date) {
		long time = parse(date);
		return time >= 0 && dayIndex(time) == dayIndex(System.currentTimeMillis());
	}

	/**
	 * Minutes from end to start, positive when start is later.
	 */
	public static long getIntervalMinutes(long start, long end) {
		return (start - end) / MINUTE;
	}

	public static long getIntervalMinutes(String start, String end) {
		long s = parse(start);
		long e = parse(end);
		// If either text can't be read, the interval is 0.
		return s < 0 || e < 0 ? 0 : getIntervalMinutes(s, e);
	}

	/**
	 * Epoch milliseconds of a date text, -1 when it can't be read.
	 */
	private static long parse(String date) {
		if (date == null) {
			return -1;
		}
		try {
			// Plain digits are taken as epoch milliseconds before any pattern is tried.
			return Long.parseLong(date.trim());
		} catch (NumberFormatException e) {
			for (String pattern : PATTERNS) {
				try {
					// Longest pattern first, so a text with hours and minutes but no seconds fails
					// the first and matches the second.
					return new SimpleDateFormat(pattern, Locale.CHINA).parse(date.trim()).getTime();
				} catch (ParseException ignored) {
					// try the next pattern
				}
			}
		}
		return -1;
	}

	private static long dayIndex(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Multiplying the year by 400, above the 366 days of any year, gives each day of a year
		// its own number, so equal results mean the same day.
		return calendar.get(Calendar.YEAR) * 400L + calendar.get(Calendar.DAY_OF_YEAR);
	}
}
