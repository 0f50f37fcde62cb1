package com.baidu.faceplay.app;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.faceplay.common.net.ApiConfig;

public class BuildType {

    public static final String[] VARIANTS = {
            "Release",
            "Debug",
            "Custom",
    };

    private static int selectedVariant = 0;

    public static int getSelectedVariant() {
        return selectedVariant;
    }

    public static void setVariant(Context context, int which) {
    }

    public static String getDomainName(Context context) {
        String domainName = AppPrefs.getInstance(context).getCustomDomainName();
        if (TextUtils.isEmpty(domainName)) {
            domainName = ApiConfig.DEFAULT_DOMAIN_NAME;
        }

        return domainName;
    }

    public static void setCustomDomain(Context context, String domainName) {
    }

    public static String getVariantName() {
        return VARIANTS[selectedVariant];
    }
}
