package com.baidu.faceplay.common.format;

import com.baidu.faceplay.common.format2.MessageFormatCache;

/**
 * 字符串格式化器 <br>
 * 支持索引获取
 * 
 */
public class StringFormatter {

	private static final Class formatterClass = MessageFormatCache.class;

	/**
	 * 替换字符串中的定位符
	 * 
	 * @param format
	 *            待格式化的字符串
	 * @param args
	 *            参数数组
	 * @return 替换结果
	 * @see {@link FormatterManager#format(Class, Object, String, boolean, Object...)}
	 */
	public static String format(String format, Object... args) {
		// The format string is passed as the value and the pattern is null, so MessageFormatCache
		// handles the placeholders in Locale.US with caching on.
		return FormatterManager.format(formatterClass, format, null, true, args);
	}
}
