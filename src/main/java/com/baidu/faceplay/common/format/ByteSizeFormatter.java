/*
 * Formats a byte count as size text with the application context, using FileSizeFormatter's
 * non-compact form with no separator.
 */
package com.baidu.faceplay.common.format;

import com.baidu.faceplay.common.format2.NumberFormatCache;
import com.taldatec.common.app.AppContext;

/**
 * 字节大小文本格式 (K,M,G ...)
 */
public class ByteSizeFormatter {
	private static final Class formatterClass = NumberFormatCache.class;

	/**
	 * 格式化字节
	 * 
	 * @param bytes
	 * @return
	 */
	public static String format(long bytes) {
		return FileSizeFormatter.format(AppContext.getContext(), bytes);
	}
}
