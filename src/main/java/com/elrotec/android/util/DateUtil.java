/*
 * Produces date and time strings in the Korean locale, most from the current clock through the
 * private format helper, and reformats yyyy-MM-dd air dates with a Korean weekday;
 * getTimeFormatString only delegates to StringUtils.
 */
package com.elrotec.android.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 날짜/시간 문자열 유틸. Every method reads the current clock or its argument; formats are built per
 * call because SimpleDateFormat is not thread safe.
 */
public class DateUtil {

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, because that field runs from 1 for Sunday to 7
	 * for Saturday.
	 */
	private static final String[] DAY_OF_WEEK = { "일", "월", "화", "수", "목", "금", "토" };

	/** 오늘 날짜, e.g. "20140721" */
	public static String getDate() {
		return format("yyyyMMdd");
	}

	/** 현재 시각, e.g. "0905" (HHmm, no separator, so one hour counts as 100) */
	public static String getTime() {
		return format("HHmm");
	}

	/** 알림용 현재 시각, e.g. "오후 3:05" */
	public static String getATime() {
		return new SimpleDateFormat("a h:mm", Locale.KOREA).format(new Date());
	}

	/** 현재 일시(밀리초 포함), e.g. "20140721150530123"; sorts as a string */
	public static String getDateTimeMillis() {
		return format("yyyyMMddHHmmssSSS");
	}

	/** 재생 시간 문자열, "mm:ss", or "HH:mm:ss" from one hour on. */
	public static String getTimeFormatString(long millis) {
		return StringUtils.getTimeFormatString(millis);
	}

	/**
	 * "2014-07-21" gives "2014.07.21 (월)". Null or a value that does not parse as yyyy-MM-dd is
	 * returned unchanged.
	 */
	public static String getDateAndDayOfWeek(String airDate) {
		if (airDate == null) {
			return null;
		}

		String text = airDate.trim();
		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
		// Strict parsing refuses dates such as 2014-02-30 instead of rolling them into March, so
		// they come back unchanged.
		parser.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = parser.parse(text, position);

		// The whole text must be the date; trailing characters count as unparsable.
		if (date == null || position.getIndex() != text.length()) {
			LogUtil.d("getDateAndDayOfWeek unparsable airDate = " + airDate);
			return airDate;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		// 2014-07-21 is a Monday, which is DAY_OF_WEEK 2 and index 1, hence the (월) suffix.
		return new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(date) + " (" + DAY_OF_WEEK[calendar.get(Calendar.DAY_OF_WEEK) - 1] + ")";
	}

	/**
	 * Each getter reads new Date() itself, so two getters called in a row can straddle a minute or
	 * a day boundary.
	 */
	private static String format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.KOREA).format(new Date());
	}
}
