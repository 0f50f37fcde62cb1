/*
 * Static helpers that log through Logger, check whether the active network is connected, and read
 * the REVISION_NUMBER meta-data entry.
 */
package com.baidu.faceplay.common.storage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.CommonUtils;

public class NetUtils {

    public static void logMessage(String msg) {
        Logger.log(msg);
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean available = false;
        ConnectivityManager manager = null;
        NetworkInfo currentNetworkInfo = null;
        // A null context reports no network instead of failing on getSystemService.
        if (context == null) {
            return false;
        }
        manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        currentNetworkInfo = manager.getActiveNetworkInfo();
        // No active network means unavailable; otherwise the result is that network's connection
        // state.
        if (currentNetworkInfo != null) {
            available = currentNetworkInfo.isConnected();
        }
        return available;
    }

    /**
     * Logs msg and returns true only when obj is null; a non-null obj logs nothing and returns
     * false.
     */
    public static boolean logIfNull(Object obj, String msg) {
        if (obj == null) {
            logMessage(msg);
            return true;
        }
        return false;
    }

    public static String getRevision(Context context) {
        return CommonUtils.getMetaData(context, "REVISION_NUMBER");
    }

}
