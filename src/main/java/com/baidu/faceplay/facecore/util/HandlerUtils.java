/*
 * Sends empty or object-carrying messages to a Handler, silently doing nothing when the handler is
 * null.
 */
package com.baidu.faceplay.facecore.util;

import android.os.Handler;

public class HandlerUtils {

    public static void sendEmpty(Handler target, int msg) {
        if (target != null) {
            target.sendEmptyMessage(msg);
        }
    }

    public static void sendObject(Handler target, int msg, Object obj) {
        if (target != null) {
            target.sendMessage(target.obtainMessage(msg, obj));
        }
    }
}
