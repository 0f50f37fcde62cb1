/*
 * Builds and caches DateFormat instances per locale and pattern through FormatCache, then formats
 * a value with them, returning an empty string for a null value.
 */
package com.baidu.faceplay.common.format2;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatCache extends FormatCache<DateFormat> {

    @Override
    String formatValue(DateFormat format, FormatArgs args) {
        return formatDate(format, args.value);
    }

    String formatDate(DateFormat format, Object value) {
        String content = "";
        if (value != null) {
            content = format.format(value);
        }
        return content;
    }

    @Override
    DateFormat createValue(Locale locale, String pattern) {
        return createDateFormat(locale, pattern);
    }

    DateFormat createDateFormat(Locale locale, String pattern) {
        // An empty or null pattern yields the default SimpleDateFormat.getInstance(), which does
        // not use the locale argument.
        return TextUtils.isEmpty(pattern) ? SimpleDateFormat.getInstance() : new SimpleDateFormat(
                pattern, locale);
    }

}
