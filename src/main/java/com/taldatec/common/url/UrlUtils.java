package com.taldatec.common.url;

import android.net.Uri;

import java.util.Map;

/**
 * URL 拼接工具
 */
public class UrlUtils {

    public static String buildUrl(String base, String path, Map<String, String> params) {
        return buildUrl(base + path, params);
    }

    /**
     * Appends params, URL-encoded, as the query: "?k=v&..." or "&k=v..." when url already has one.
     * Entries with a null key or value are skipped.
     */
    public static String buildUrl(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        boolean first = url.indexOf('?') < 0;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            sb.append(first ? '?' : '&');
            first = false;
            sb.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        return sb.toString();
    }
}
