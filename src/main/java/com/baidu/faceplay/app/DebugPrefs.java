/*
 * Holds debug-only switches in the private "debug_prefs" file through one lazily built, shared
 * instance.
 */
package com.baidu.faceplay.app;

import android.content.Context;

import com.taldatec.common.prefs.PrefsBase;

public class DebugPrefs extends PrefsBase {

    private static volatile DebugPrefs instance;

    private DebugPrefs(Context context) {
        super(context, "debug_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Builds a single instance once, from the application context.
     */
    public static DebugPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null) {
                    instance = new DebugPrefs(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    public void setShowFps(boolean show) {
        putBoolean("debug_show_fps", show);
    }

    public boolean isShowFps() {
        // The FPS display is on until it is turned off.
        return getBoolean("debug_show_fps", true);
    }
}
