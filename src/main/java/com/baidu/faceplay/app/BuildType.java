/*
 * Tracks which API host set is active. The choice is an index into VARIANTS, kept in AppPrefs, and
 * applyDomain turns it into values written into ApiConfig.apiUrl and ServerConfig.BASE_URL. init
 * restores it at start, while setVariant and setCustomDomain change it and apply it at once.
 */
package com.baidu.faceplay.app;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.faceplay.common.config.ServerConfig;
import com.baidu.faceplay.common.net.ApiConfig;

public class BuildType {

    public static final String[] VARIANTS = {
            "Release",
            "Debug",
            "Custom",
    };

    /**
     * Index into VARIANTS. getVariantName needs it to be 0, 1 or 2. Only "Custom" (2) is handled
     * differently, so Debug gets the same hosts as Release.
     */
    private static int selectedVariant = 0;

    public static int getSelectedVariant() {
        return selectedVariant;
    }

    /**
     * Restores the kept variant (and custom domain) at start, before anything reads ApiConfig.apiUrl.
     */
    public static void init(Context context) {
        selectedVariant = AppPrefs.getInstance(context).getBuildVariant();
        applyDomain(context);
    }

    public static void setVariant(Context context, int which) {
        // The field, the kept value and the live hosts all change together, so the choice still
        // holds after a restart.
        selectedVariant = which;
        AppPrefs.getInstance(context).setBuildVariant(which);
        applyDomain(context);
    }

    /**
     * "Custom" (index 2) points the API and feedback hosts at the kept custom domain; Release and Debug
     * use the default hosts.
     */
    private static void applyDomain(Context context) {
        if (selectedVariant == 2) {
            ApiConfig.apiUrl = getDomainName(context);
            ServerConfig.BASE_URL = ApiConfig.apiUrl;
        } else {
            ApiConfig.apiUrl = ApiConfig.DEFAULT_DOMAIN_NAME;
            ServerConfig.BASE_URL = ApiConfig.oursUrl;
        }
    }

    public static String getDomainName(Context context) {
        String domainName = AppPrefs.getInstance(context).getCustomDomainName();
        // An empty or unset custom domain falls back to the default host.
        if (TextUtils.isEmpty(domainName)) {
            domainName = ApiConfig.DEFAULT_DOMAIN_NAME;
        }

        return domainName;
    }

    public static void setCustomDomain(Context context, String domainName) {
        // The domain is saved before setVariant because applyDomain reads it back from AppPrefs.
        // In the reverse order the old domain would be applied.
        AppPrefs.getInstance(context).setCustomDomainName(domainName);
        setVariant(context, 2);
    }

    public static String getVariantName() {
        return VARIANTS[selectedVariant];
    }
}
