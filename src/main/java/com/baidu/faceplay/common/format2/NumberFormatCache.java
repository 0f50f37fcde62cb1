/*
 * Caches DecimalFormat instances per locale and pattern and memoizes up to 20 formatted strings.
 * formatNumber looks up a result by formatter and value, formats and stores it on a miss, and
 * returns an empty string for a null value.
 */
package com.baidu.faceplay.common.format2;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatCache extends FormatCache<NumberFormat> {

    private final StringLruCache resultCache = new StringLruCache(20);

    private String cacheKey(NumberFormat format, Object value) {
        StringBuffer keyBuffer = new StringBuffer();
        // The key joins the formatter's toString() and the value's string form with an underscore.
        keyBuffer.append(format).append("_").append(value);
        return keyBuffer.toString();
    }

    @Override
    String formatValue(NumberFormat format, FormatArgs args) {
        return formatNumber(format, args.value);
    }

    String formatNumber(NumberFormat format, Object value) {
        String content = "";
        if (value != null) {
            String key = cacheKey(format, value);
            content = resultCache.get(key);
            if (TextUtils.isEmpty(content)) {
                content = format.format(value);
                resultCache.put(key, content);
            }
        }
        return content;
    }

    @Override
    NumberFormat createValue(Locale locale, String pattern) {
        return createNumberFormat(locale, pattern);
    }

    NumberFormat createNumberFormat(Locale locale, String pattern) {
        // The locale's number instance is cast to DecimalFormat so that a non-empty pattern can
        // replace its default pattern.
        DecimalFormat numberFormat = (DecimalFormat) DecimalFormat.getNumberInstance(locale);
        if (!TextUtils.isEmpty(pattern)) {
            numberFormat.applyPattern(pattern);
        }
        return numberFormat;
    }

}
