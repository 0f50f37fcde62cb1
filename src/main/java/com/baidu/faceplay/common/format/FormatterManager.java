package com.baidu.faceplay.common.format;

import com.baidu.faceplay.common.format2.DateFormatCache;
import com.baidu.faceplay.common.format2.FormatArgs;
import com.baidu.faceplay.common.format2.FormatCache;
import com.baidu.faceplay.common.format2.FormatException;
import com.baidu.faceplay.common.format2.MessageFormatCache;
import com.baidu.faceplay.common.format2.NumberFormatCache;

import java.util.HashMap;
import java.util.Locale;

/**
 * 格式化工具类(带缓存)
 * 
 * 
 */
public class FormatterManager {

	/**
	 * Used whenever no locale or a null locale is passed.
	 */
	private static Locale defaultLocale = Locale.US;
	/**
	 * 已注册格式化类
	 */
	private static final HashMap<Class, FormatCache> formatters = new HashMap<Class, FormatCache>();

	static {
		// Only these three classes are registered; any other class makes format throw
		// FormatException.
		formatters.put(NumberFormatCache.class, new NumberFormatCache());
		formatters.put(DateFormatCache.class, new DateFormatCache());
		formatters.put(MessageFormatCache.class, new MessageFormatCache());
	}

	/**
	 * 新建一个格式化参数类
	 * 
	 * @param value
	 *            待格式化的值
	 * @param pattern
	 *            格式化参数模板
	 * @param query
	 *            格式化参数 (不定参)
	 * @param useCache
	 *            是否使用cache缓存
	 * @return
	 */
	private static FormatArgs newFormatParams(Object value, String pattern,
			boolean useCache, Object... query) {
		FormatArgs args = new FormatArgs();
		args.value = value;
		args.pattern = pattern;
		args.args = query;
		args.useCache = useCache;
		return args;
	}

	/**
	 * 使用默认的 Locale.US 格式化字符串
	 * 
	 * @param value
	 *            待格式化的值
	 * @param pattern
	 *            格式化参数模板
	 * @param query
	 *            格式化参数 (不定参)
	 * @param useCache
	 *            是否使用cache缓存
	 * @return
	 */
	static String format(Class formatterClass, Object value, String pattern,
			boolean useCache, Object... query) {
		return format(defaultLocale, formatterClass, value, pattern, useCache,
				query);
	}

	/**
	 * 使用制定Local格式化字符串
	 * 
	 * @param locale
	 * @param value
	 * @param pattern
	 * @param useCache
	 * @param query
	 * @return
	 */
	static String format(Locale locale, Class formatterClass, Object value,
			String pattern, boolean useCache, Object... query) {
		// The map is filled once in the static block and only read afterwards.
		FormatCache formatter = formatters.get(formatterClass);
		if (formatter != null) {
			FormatArgs args = newFormatParams(value, pattern, useCache, query);
			return formatter.format(locale == null ? defaultLocale
					: locale, args);
		}
		throw new FormatException("formatter manger is null");
	}
}
