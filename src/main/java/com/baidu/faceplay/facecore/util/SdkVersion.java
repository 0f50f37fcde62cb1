package com.baidu.faceplay.facecore.util;

import android.os.Build;

/**
 * API level checks kept in one place.
 */
public class SdkVersion {
	// KitKat API level
    private static final int KITKAT_HAT = 19;

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= KITKAT_HAT;
    }
}
