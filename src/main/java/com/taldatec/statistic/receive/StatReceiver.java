/*
 * Routes broadcasts to the statistics reporters by action. A connectivity change that leaves a
 * connected active network triggers a network check on both reporters. Three app-specific actions
 * start upload checks or a recycle report. A package replacement reports an upgrade only when the
 * replaced package is this app, and any other action is ignored after optional debug logging.
 */
package com.taldatec.statistic.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.taldatec.statistic.StatAgent;
import com.taldatec.statistic.event.EventReporter;
import com.taldatec.statistic.report.UserReporter;

/** 接收网络变更、升级等消息BroadcastReceiver */
public class StatReceiver extends BroadcastReceiver {
    protected static final String TAG = StatReceiver.class.getSimpleName();
    protected static final boolean DEBUG = StatAgent.isLogEnabled();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DEBUG) {
            Log.d(TAG, "onReceive, intent action: " + action);
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityMgr.getActiveNetworkInfo();

            // A null active network means no connection, so disconnects trigger nothing.
            if (netInfo != null && netInfo.isConnected()) {
                UserReporter.getInstance().scheduleNetworkCheck();
                EventReporter.getInstance().postNetworkCheck();
            }
        } else if ("com.taldatec.statistic.CHECK_EVENT_DATA_UPLOAD".equals(action)) {
            EventReporter.getInstance().checkEventDataUpload();
        } else if ("com.taldatec.statistic.CHECK_USER_DATA_UPLOAD".equals(action)) {
            UserReporter.getInstance().checkUserDataUpload();
        } else if ("com.taldatec.statistic.RECYCLE_REPORT_USER_DATA".equals(action)) {
            UserReporter.getInstance().reportRecycleData();
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            String pkgName = intent.getDataString();
            if(!TextUtils.isEmpty(pkgName)){
                // Strips the scheme from data such as "package:com.example.app", leaving
                // "com.example.app"; without a colon, indexOf gives -1 and the whole string is
                // kept.
                pkgName = pkgName.substring(pkgName.indexOf(':') + 1);
            }
            // Null or empty data does not match the app's own package name.
            if(TextUtils.equals(context.getPackageName(), pkgName)){
                UserReporter.getInstance().reportUpgrade();
            }
        }
    }
}
