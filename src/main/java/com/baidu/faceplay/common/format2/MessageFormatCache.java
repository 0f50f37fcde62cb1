/*
 * Formats printf-style text held in FormatArgs.value with java.util.Formatter and memoizes the
 * results in an LRU cache. On the main thread formatters come from the base cache and all write
 * into one shared buffer, which formatValue clears before and after each format call. Other
 * threads get a fresh formatter with its own buffer on every call.
 */
package com.baidu.faceplay.common.format2;

import android.os.Looper;
import android.text.TextUtils;

import java.util.Formatter;
import java.util.Locale;

/**
 * Formats printf-style patterns and keeps up to 500 results keyed by locale, pattern and
 * argument strings.
 */
public class MessageFormatCache extends FormatCache<Formatter> {

    private volatile StringBuffer buffer = new StringBuffer();

    private final StringLruCache resultCache = new StringLruCache(500);

    /**
     * Returns an empty key when there are no arguments; for the prefix "en_US_%d" and args {3} the
     * key is "en_US_%d_3".
     */
    private String buildArgsKey(String pattern, Object[] args) {
        StringBuffer keyBuffer = new StringBuffer();
        if (args != null && args.length > 0) {
            keyBuffer.append(pattern);
            for (Object arg : args) {
                keyBuffer.append("_");
                keyBuffer.append(arg);
            }
        }
        return keyBuffer.toString();
    }

    // Only the main thread reuses cached formatters, which write into the shared buffer
    @Override
    protected Formatter getOrCreate(Locale locale, String pattern, boolean useCache) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            return super.getOrCreate(locale, pattern, useCache);
        }
        // A formatter built here writes into its own new buffer, so it never touches the shared
        // buffer or the formatter cache.
        return new Formatter(new StringBuffer(), locale);
    }

    @Override
    String formatValue(Formatter appendable, FormatArgs args) {
        String content = "";
        Object value = args.value;
        Object[] originalArgs = args.args;
        if (value != null && value instanceof String) {
            String pattern = (String) value;
            // The key starts with the formatter's locale, so the same pattern formatted for two
            // locales is cached separately.
            String key = buildArgsKey(appendable.locale() + "_" + pattern, originalArgs);
            if (!TextUtils.isEmpty(key)) {
                content = resultCache.get(key);
            }
            if (TextUtils.isEmpty(content)) {
                // Clearing first keeps earlier output out of the result, because toString returns
                // the whole buffer.
                buffer.setLength(0);
                content = appendable.format(pattern, originalArgs).toString();
                buffer.setLength(0);
                resultCache.put(key, content);
            }
        }
        return content;
    }


    @Override
    Formatter createValue(Locale locale, String pattern) {
        return new Formatter(buffer, locale);
    }

}
