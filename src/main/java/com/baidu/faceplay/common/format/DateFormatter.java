package com.baidu.faceplay.common.format;

import com.baidu.faceplay.common.format2.DateFormatCache;

import java.util.Date;

public final class DateFormatter {

	public static String format(long ts, String pattern) {
		// Any failure, such as a bad pattern, gives "" instead of throwing.
		String result = "";
		try {
			result = format(new Date(ts), pattern);
		} catch (Exception e) {
		}
		return result;
	}

	public static String format(Date date, String pattern) {
		return format(date, pattern, true);
	}

	/**
	 * 格式化日期
	 * 
	 * @see {@link FormatterManager#format(Class, Object, String, boolean, Object...)}
	 * @param date
	 *            传入要格式化的日期
	 * @param pattern
	 *            日期格式
	 * @return 格式化后的日期字符串
	 */
	public static String format(Date date, String pattern, boolean cache) {
		// Uses FormatterManager's default locale, Locale.US.
		return FormatterManager.format(DateFormatCache.class, date, pattern,
				cache, "");
	}
}
