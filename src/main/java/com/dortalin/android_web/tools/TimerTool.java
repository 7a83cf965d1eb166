/*
 * Static helpers that convert between whole-second Unix timestamps held in int values and date and
 * time strings in the device's default locale and time zone. Each formatter multiplies the seconds
 * by 1000 to build a Date and formats it with a fresh SimpleDateFormat. The parse and midnight
 * helpers go through Calendar and divide its milliseconds back to seconds. Weekday names come from
 * a shared lookup table indexed by Calendar.DAY_OF_WEEK, and a local id is built from today's date
 * plus the seconds elapsed since midnight.
 */
package com.dortalin.android_web.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimerTool {
	/**
	 * Index 0 is blank because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the
	 * value can be used as the index directly.
	 */
	private static final String[] weekAry = { "", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/**
	 * 获取秒级的当前时间
	 */
	public static int getCurrentTime() {
		return (int)(System.currentTimeMillis() / 1000L);
	}

	/**
	 * 获取当前星期
	 */
	public static int getWeek() {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(System.currentTimeMillis());
		// Returns 1 for Sunday up to 7 for Saturday, the same numbering that weekAry uses.
		return ca.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * 格式化日期，如：yyyy年MM月dd日
	 */
	public static String getYearMonthDay(int timestamp) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日",
				Locale.getDefault());
		// The 1000L literal widens the multiplication to long, so large second values do not
		// overflow int before the Date is built.
		return simpleDateFormat.format(new Date(timestamp * 1000L));
	}

	/**
	 * 格式化日期，如：yyyy.MM.dd
	 */
	public static String getYearMonthDay(int timestamp, String format) {
		// The separator is pasted straight into the pattern, so "." gives "yyyy.MM.dd"; any
		// letters in it would be read as pattern letters.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy" + format
				+ "MM" + format + "dd", Locale.getDefault());
		return simpleDateFormat.format(new Date(timestamp * 1000L));
	}

	/**
	 * 通过日期生成时间戳，format为分隔符（按正则拆分）
	 * */
	public static int parseYearMonthDay(String date, String format) {
		// split takes a regex, so a "." separator must be passed escaped; "2020-03-05" with "-"
		// yields the parts 2020, 03 and 05.
		String[] dates = date.split(format);
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, hence the minus one, and the time is set to 00:00:00
		// local time.
		calendar.set(Integer.parseInt(dates[0]),
				Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]), 0,
				0, 0);
		// set() leaves the millisecond field from getInstance() untouched; the integer division by
		// 1000 drops it.
		return (int) (calendar.getTimeInMillis() / 1000L);
	}

	/**
	 * 格式化日期，如：yy.MM.dd
	 */
	public static String getHalfYearMonthDay(int timestamp, String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy" + format
				+ "MM" + format + "dd", Locale.getDefault());
		return simpleDateFormat.format(new Date(timestamp * 1000L));
	}

	/**
	 * 格式化日期，如：yyyy.MM.dd HH:mm
	 */
	public static String getYearMinutes(int timestamp, String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy" + format
				+ "MM" + format + "dd HH:mm", Locale.getDefault());
		return simpleDateFormat.format(new Date(timestamp * 1000L));
	}

	/**
	 * 格式化日期，如：MM月dd日
	 */
	public static String getMonthDay(int timestamp) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日",
				Locale.getDefault());
		return simpleDateFormat.format(new Date(timestamp * 1000L));
	}

	/**
	 * 格式化日期，如：MM.dd
	 */
	public static String getMonthDay(int timestamp, String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM" + format
				+ "dd", Locale.getDefault());
		return simpleDateFormat.format(new Date(timestamp * 1000L));
	}

	/**
	 * 格式化日期和星期，如：yyyy年MM月dd日 星期一
	 */
	public static String getYearWeekDay(int timestamp) {
		Calendar ca = Calendar.getInstance();
		ca.clear();
		long millis = timestamp * 1000L;
		ca.setTimeInMillis(millis);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 ",
				Locale.getDefault());
		// The pattern ends in a space, so the weekday name from weekAry follows it.
		return simpleDateFormat.format(new Date(millis))
				+ weekAry[ca.get(Calendar.DAY_OF_WEEK)];

	}

	/**
	 * 格式化日期和星期，如：yyyy.MM.dd.星期一
	 */
	public static String getYearWeekDay(int timestamp, String format) {
		Calendar ca = Calendar.getInstance();
		ca.clear();
		long millis = timestamp * 1000L;
		ca.setTimeInMillis(millis);
		// The separator also follows the day, giving "yyyy.MM.dd." followed by the weekday name.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy" + format
				+ "MM" + format + "dd" + format, Locale.getDefault());
		return simpleDateFormat.format(new Date(millis))
				+ weekAry[ca.get(Calendar.DAY_OF_WEEK)];

	}

	/**
	 * 格式化时间，如：HH:mm
	 */
	public static String getMinutes(int timestamp) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm",
				Locale.getDefault());
		return simpleDateFormat.format(new Date(timestamp * 1000L));
	}

	/**
	 * 格式化时间，如：HH:mm:ss
	 */
	public static String getSecond(int timestamp) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss",
				Locale.getDefault());
		return simpleDateFormat.format(new Date(timestamp * 1000L));
	}

	/**
	 * 获取时间戳当天的零点
	 */
	public static int getDate(int timestamp) {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(timestamp * 1000L);
		// Keeps the local year, month and day and zeroes the hour, minute and second; the leftover
		// milliseconds vanish in the division below.
		ca.set(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH),
				ca.get(Calendar.DATE), 0, 0, 0);
		return (int) (ca.getTimeInMillis() / 1000);

	}

	/**
	 * 创建本地ID
	 */
	public static String getIdentif() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd",
				Locale.getDefault());
		String date = simpleDateFormat.format(new Date(System
				.currentTimeMillis()));
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// The suffix is the number of seconds since local midnight, kept within 0 to 86399 by the
		// modulo; at 01:00:05 the id ends in "_3605".
		return "lx_"
				+ date
				+ "_"
				+ String.valueOf((System.currentTimeMillis() / 1000
						- calendar.getTimeInMillis() / 1000)
						% (1 * 24 * 60 * 60));
	}

}
