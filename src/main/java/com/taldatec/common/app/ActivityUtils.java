package com.taldatec.common.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动 Activity 的工具类
 */
public class ActivityUtils {

    public static void start(Context context, Class<?> cls) {
        start(context, cls, null);
    }

    /**
     * @param params put into the Intent as its extras; may be null
     */
    public static void start(Context context, Class<?> cls, Bundle params) {
        Intent intent = new Intent(context, cls);
        if (params != null) {
            intent.putExtras(params);
        }
        startActivity(context, intent);
    }

    /**
     * A context that is not an Activity gets FLAG_ACTIVITY_NEW_TASK, which the system needs then.
     */
    public static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
