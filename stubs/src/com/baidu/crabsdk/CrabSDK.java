/*
 * Stand-in for the closed Baidu crash-reporting SDK class com.baidu.crabsdk.CrabSDK. Written from
 * the app's calls only. There is no crash service on this machine: nothing is sent; the calls
 * only leave a debug log line.
 */
package com.baidu.crabsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class CrabSDK {
    private static final String TAG = "CrabSDK";

    public static void init(Context context, String appKey) {
        Log.d(TAG, "init: no crash service here, nothing is reported");
    }

    public static void setUid(String uid) {
        Log.d(TAG, "uid: " + uid);
    }

    public static void setUserName(String userName) {
        Log.d(TAG, "user name: " + userName);
    }

    public static void setChannel(String channel) {
        Log.d(TAG, "channel: " + channel);
    }

    public static void setUsersCustomKV(String key, String value) {
        Log.d(TAG, key + ": " + value);
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void doActivityStart(Activity activity) {
    }

    public static void doActivityStop(Activity activity) {
    }
}
