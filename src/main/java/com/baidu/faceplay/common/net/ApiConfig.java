package com.baidu.faceplay.common.net;

import android.text.TextUtils;

import com.taldatec.common.utils.CommonUtils;

public class ApiConfig {
    public static String apiBase = "http://api.service.example";

    /** The Release and Debug variants' API host; BuildType falls back to it when no custom domain is kept. */
    public static final String DEFAULT_DOMAIN_NAME = apiBase;

    public static String apiUrl = apiBase;

    public static String oursUrl = "http://portal.service.example";

    public static String toImageUrl(String url) {
        // Relative paths get the image host prefix; full http URLs and empty input pass through
        // unchanged.
        if (!CommonUtils.isHttpUrl(url) && !TextUtils.isEmpty(url)) {
            return "http://img.cdn.example/public/uploads/" + url;
        }
        return url;
    }
}
