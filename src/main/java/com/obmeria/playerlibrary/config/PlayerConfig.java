/*
 * Reads a debug choice of playback strategy from private preferences and limits it to the four
 * supported values, turning anything else into -1.
 */
package com.obmeria.playerlibrary.config;

import android.content.Context;

import com.taldatec.common.app.AppContext;
import com.taldatec.common.prefs.PrefsBase;

public class PlayerConfig {
    /**
     * Values accepted for the stored strategy, one per name in STRATEGY_NAMES; -1 also doubles as
     * the fallback.
     */
    public static final int[] SUPPORTED_STRATEGIES = new int[]{
            -1,
            0,
            1,
            2};
    public static final String[] STRATEGY_NAMES = new String[]{"NotDebug", "Default", "IjkPlayer", "YouTube"};

    /**
     * Created when the class is first loaded, so AppContext.get() must already return a context by
     * then.
     */
    private static DebugSettings settings = new DebugSettings();

    public static int getYoutubeStrategy() {
        int strategy = settings.getInt("youtube_strategy", -1);
        // A stored 2 is returned as is; a stored 7, or nothing stored, gives -1.
        for (int value : SUPPORTED_STRATEGIES) {
            if (value == strategy) {
                return strategy;
            }
        }
        return -1;
    }

    private static class DebugSettings extends PrefsBase {

        DebugSettings() {
            super(AppContext.get(), "player_debug", Context.MODE_PRIVATE);
        }
    }
}
