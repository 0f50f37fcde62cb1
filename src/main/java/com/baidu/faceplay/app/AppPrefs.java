/*
 * Keeps app settings in the private "application_prefs" file behind one lazily created, shared
 * instance.
 */
package com.baidu.faceplay.app;

import android.content.Context;

import com.taldatec.common.prefs.PrefsBase;

public class AppPrefs extends PrefsBase {

    private static volatile AppPrefs instance;

    private AppPrefs(Context context) {
        super(context, "application_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on the volatile field builds the instance once. It keeps the
     * application context, so the static never holds an Activity.
     */
    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null) {
                    instance = new AppPrefs(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    public void setTakePhotoFirstIn(boolean isFirstIn) {
        putBoolean("take_photo_first_in", isFirstIn);
    }

    public boolean isTakePhotoFirstIn() {
        // Defaults to true until it is set, so the first visit reads as the first one.
        return getBoolean("take_photo_first_in", true);
    }

    public String getCustomDomainName() {
        return getString("custom_domain_name");
    }

    public void setCustomDomainName(String domainName) {
        putString("custom_domain_name", domainName);
    }

    public int getBuildVariant() {
        // 0 is the index of "Release" in BuildType.VARIANTS, so an unset value means Release.
        return getInt("build_variant", 0);
    }

    public void setBuildVariant(int variant) {
        putInt("build_variant", variant);
    }
}
