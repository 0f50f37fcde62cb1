/*
 * Hands every received intent to AlarmIntents.logReceived and does nothing else. Only intents that
 * AlarmIntents.getBroadcast tagged are actually logged.
 */
package com.taldatec.common.task.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for alarm broadcasts; logs them in debug builds.
 */
public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmIntents.logReceived(intent);
    }
}
