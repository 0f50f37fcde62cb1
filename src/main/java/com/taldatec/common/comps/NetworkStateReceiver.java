/*
 * Forwards system connectivity-change broadcasts to the shared BusRegistry. When
 * GlobalConfig.debug is set, it first logs the action and every extra; other actions are only
 * logged.
 */
package com.taldatec.common.comps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.taldatec.common.bus.BusRegistry;
import com.taldatec.common.utils.GlobalConfig;

/**
 * 网络状态监听广播.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (GlobalConfig.debug) {
                Bundle extras = intent.getExtras();
                StringBuilder stringBuilder = new StringBuilder();
                for (String key : extras.keySet()) {
                    stringBuilder.append(key).append("=").append(extras.get(key)).append(" ");
                }
                Log.d("NetworkStateReceiver", "onReceive - getAction=" + action + " getExtras=" + stringBuilder.toString());
            }

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The whole intent is passed on unchanged, and the registry is looked up with the
                // context the broadcast arrived on.
                BusRegistry.getInstance(context).onConnectivityChanged(intent);
            }
        }

    }

}
