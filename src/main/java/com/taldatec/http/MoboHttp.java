package com.taldatec.http;

import android.content.Context;

import com.taldatec.cache.ResponseCache;
import com.taldatec.common.app.AppContext;
import com.taldatec.download2.RequestInterceptor;
import com.taldatec.task.HttpTaskManager;

/**
 * The HTTP stack's front: sets up HttpTaskManager and the response cache, and
 * hands the global request interceptor on to HttpTaskManager.
 */
public class MoboHttp {
    private static boolean debugMode;

    public static synchronized void init(Context context) {
        AppContext.init(context);
        ResponseCache.init(context);
        HttpTaskManager.getInstance().init(context.getApplicationContext());
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setRequestInterceptor(RequestInterceptor interceptor) {
        HttpTaskManager.getInstance().setGlobalInterceptor(interceptor);
    }
}
