/*
 * Turns dates into text in a fixed date or date-time pattern, with null giving an empty string. It
 * also moves a date to the last millisecond of its day and compares two dates as -1, 0 or 1.
 */
package kd.scm.bid.formplugin.bill.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：模板替换中的日期文本、计划时间的比较
 */
public class DateUtils {

	/** 日期时间格式 */
	public static final String DETAIL_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** 日期格式 */
	private static final String SIMPLE_FORMAT = "yyyy-MM-dd";

	/**
	 * 按日期时间格式输出，日期为空时返回空串
	 */
	public static String date2String(Date date) {
		return date2String(date, DETAIL_FORMAT);
	}

	/**
	 * 按指定格式输出，日期为空时返回空串
	 */
	public static String date2String(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		// A new SimpleDateFormat is built on each call, because one instance must not be shared
		// across threads. It uses the default time zone.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * isSimple 为真时只输出日期，否则输出日期时间；日期为空时返回空串
	 */
	public static String date2StringSimpleOrDetail(Date date, Boolean isSimple) {
		// A null isSimple counts as false, so the date-time pattern is used.
		return date2String(date, Boolean.TRUE.equals(isSimple) ? SIMPLE_FORMAT : DETAIL_FORMAT);
	}

	/**
	 * 当天的最后时刻 23:59:59.999
	 */
	public static Date endOfDay(Date date) {
		if (date == null) {
			return null;
		}
		// Uses the default time zone, so 08:30 on some day becomes 23:59:59.999 of that same local
		// day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	/**
	 * 比较两个时间：前者早于后者返回 -1，相同返回 0，晚于返回 1
	 */
	public static int compareDate(Date date1, Date date2) {
		// signum maps any compareTo result onto -1, 0 or 1. A null argument throws
		// NullPointerException.
		return Integer.signum(date1.compareTo(date2));
	}
}
