/*
 * Turns a byte count into text by dividing by 1024 while the value exceeds 900, up to PB. It then
 * picks decimals by magnitude and fills the fileSizeSuffix resource with the number, separator and
 * unit.
 */
package com.baidu.faceplay.common.format;

import android.content.Context;

import com.fantasy.fancyu.R;

/**
 * 文件大小格式化
 * 
 */
public final class FileSizeFormatter {

	/**
	 * 格式化文件大小
	 * 
	 * @param size
	 * @return
	 */
	public static String format(Context context, long size) {
		return formatInternal(context, size, false, "");
	}

	/**
	 * 内部格式化实现方法
	 * 
	 * @param size
	 *            文件大小字节数
	 * @param compact
	 *            是否使用较少的小数位
	 * @param separator
	 *            前后数字与单位分隔符
	 * @return
	 */
	private static String formatInternal(Context context, long size,
			boolean compact, String separator) {
		if (context == null) {
			return "";
		}

		String result = null;
		// 单位以1024递升
		String display = "B";
		float number = size;
		// 十分之九以上才进级
		if (number > 900) {
			display = "KB";
			number = number / 1024;
		}
		if (number > 900) {
			display = "MB";
			number = number / 1024;
		}
		if (number > 900) {
			display = "GB";
			number = number / 1024;
		}
		if (number > 900) {
			display = "TB";
			number = number / 1024;
		}
		// PB is the last unit, so larger values stay in PB and print with no decimals.
		if (number > 900) {
			display = "PB";
			number = number / 1024;
		}

		String strNumber;
		// Below 1 gets two decimals; from 1 to under 100 gets two, or one and zero when compact;
		// 100 and up gets none.
		if (number < 1) {
			strNumber = StringFormatter.format("%.2f", number);
		} else if (number < 10) {
			if (compact) {
				strNumber = StringFormatter.format("%.1f", number);
			} else {
				strNumber = StringFormatter.format("%.2f", number);
			}

		} else if (number < 100) {
			if (compact) {
				strNumber = StringFormatter.format("%.0f", number);
			} else {
				strNumber = StringFormatter.format("%.2f", number);
			}

		} else {
			strNumber = StringFormatter.format("%.0f", number);
		}

		try {
			result = context.getResources().getString(
					R.string.fileSizeSuffix, strNumber, separator, display);
		} catch (Exception e) {
			// If the resource lookup throws, the text falls back to 0.00 with the unit, whatever
			// the real number was.
			result = "0.00" + separator + display;
		}

		return result;
	}
}
