package com.taldatec.common.app;

import android.content.Context;

/**
 * The application Context for framework code that has none at hand. DebugLog.init sets it at start.
 */
public class AppContext {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context get() {
        return context;
    }

    public static Context getContext() {
        return context;
    }
}
