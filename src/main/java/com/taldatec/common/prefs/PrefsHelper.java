/*
 * Process-wide singleton over the private preferences file named mobo_common, with named accessors
 * for the uuid and channel strings stored there. Each getter returns an empty string when its
 * value was never set.
 */
package com.taldatec.common.prefs;

import android.content.Context;

public class PrefsHelper extends PrefsBase {
    private static volatile PrefsHelper instance;
    private PrefsHelper(Context context) {
        super(context, "mobo_common", Context.MODE_PRIVATE);
    }

    /**
     * The first call's context fixes which application context is kept, and later calls ignore
     * their argument.
     */
    public static synchronized PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context.getApplicationContext());
        }
        return instance;
    }

    public String getUuid() {
        return getString("uuid");
    }

    public void setUuid(String uuid) {
        putString("uuid", uuid);
    }

    public String getOriginChannel() {
        return getString("origin_channel");
    }

    public void setOriginChannel(String originChannel) {
        putString("origin_channel", originChannel);
    }

    public String getSubChannel() {
        return getString("sub_channel");
    }
}
