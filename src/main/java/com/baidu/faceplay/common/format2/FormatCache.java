/*
 * Base for formatter caches: format looks up or builds a formatter keyed by locale and pattern,
 * then hands it with the arguments to the subclass's formatValue. Subclasses supply createValue to
 * build a formatter and formatValue to apply it.
 */
package com.baidu.faceplay.common.format2;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public abstract class FormatCache<T> {

    protected final HashMap<String, T> cache = new HashMap<String, T>();

    protected T getOrCreate(Locale locale, String pattern, boolean useCache) {
        String key = buildKey(locale, pattern);
        T t = cache.get(key);
        if (t == null) {
            t = createValue(locale, pattern);
            // With useCache false a new formatter is built on every call and never stored.
            if (useCache) {
                cache.put(key, t);
            }
        }
        return t;
    }

    abstract T createValue(Locale locale, String pattern);

    abstract String formatValue(T value, FormatArgs args);

    public String format(Locale locale, FormatArgs args) {
        T t = getOrCreate(locale, args.pattern, args.useCache);
        return formatValue(t, args);
    }

    protected String buildKey(Locale locale, String pattern) {
        // An empty or null pattern maps to one key per locale; otherwise the key joins the
        // pattern's hash, the pattern and the locale's hash.
        String key = locale.hashCode() + "DEFUALT_FORMAT";
        if (!TextUtils.isEmpty(pattern)) {
            key = pattern.hashCode() + pattern + locale.hashCode();
        }
        return key;
    }
}
