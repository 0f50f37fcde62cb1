/*
 * Writes debug log lines only if agent logging was enabled when this class was loaded.
 */
package com.taldatec.statistic.util;

import android.util.Log;

import com.taldatec.statistic.StatAgent;

public final class StatLog {
    private static boolean debug = StatAgent.isLogEnabled();

    public static void logDebug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
