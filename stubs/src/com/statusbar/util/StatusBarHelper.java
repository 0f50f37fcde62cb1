/*
 * Stand-in for the status-bar helper library class com.statusbar.util.StatusBarHelper. Written
 * from the app's call only: the same colouring as StatusBarUtils.
 */
package com.statusbar.util;

import android.app.Activity;

public class StatusBarHelper {

    public static void setStatusBarColor(Activity activity, int color, boolean lightStatusBar) {
        StatusBarUtils.setStatusBarColor(activity, color, lightStatusBar);
    }
}
