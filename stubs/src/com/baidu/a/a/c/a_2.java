/*
 * Stand-in for the closed Baidu device-id helper com.baidu.a.a.c.a_2 (its shortened name is kept,
 * as the caller uses it). Written from the app's call only: a(Context) gives an id that stays the
 * same for this install.
 */
package com.baidu.a.a.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class a_2 {
    private static final String PREFS_NAME = "device_id";
    private static final String KEY_ID = "id";

    /**
     * The platform's ANDROID_ID when the device has one, else a random UUID made once and kept in
     * this helper's own preferences.
     */
    public static synchronized String a(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
