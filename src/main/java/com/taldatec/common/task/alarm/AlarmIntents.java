/*
 * Works as a pair with AlarmReceiver: in debug builds, getBroadcast tags the intent with an extra,
 * and logReceived writes to alarm.log only when that tag is present. Unrelated broadcasts
 * therefore are not logged.
 */
package com.taldatec.common.task.alarm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.GlobalConfig;

/**
 * Provides access to broadcasting a PendingIntent.
 */
public class AlarmIntents {

    /**
     * Returns a broadcast PendingIntent.
     *
     * @see PendingIntent#getBroadcast(android.content.Context, int, android.content.Intent, int)
     */
    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent,
                                             int flags) {
        if (GlobalConfig.debug) {
            Logger.logToFile("alarm.log", "getBroadcast intent=" + intent);
            if (null != intent) {
                // The tag goes in before the PendingIntent is created so that it travels with the
                // broadcast. It also changes the caller's Intent object in place.
                intent.putExtra("extra_intent_from_alarm", 1);
            }
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    public static void logReceived(Intent intent) {
        if (GlobalConfig.debug) {
            if (null != intent && intent.getIntExtra("extra_intent_from_alarm", -1) == 1) {
                Logger.logToFile("alarm.log", "onReceive alarm intent=" + intent);
            }
        }
    }
}
