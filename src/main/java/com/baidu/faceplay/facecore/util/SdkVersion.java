/*
 * Reports whether the device runs API level 19 (KitKat) or later.
 */
package com.baidu.faceplay.facecore.util;

import android.os.Build;

public class SdkVersion {

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
