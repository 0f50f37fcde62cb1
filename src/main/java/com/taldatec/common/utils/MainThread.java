/*
 * Builds one Handler on the main looper when the class loads and shares it for posting UI work.
 */
package com.taldatec.common.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThread {

    private static Handler mainHandler;

    static {
        final Looper main = Looper.getMainLooper();
        mainHandler = new Handler(main);
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

}
