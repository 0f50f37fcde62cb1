/*
 * Static wrappers over FlurryAgent. init sets the user id from the application context's UUID,
 * turns agent logging off and starts the agent. startSession and endSession bracket an activity's
 * session.
 */
package com.baidu.faceplay.stat;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.taldatec.common.app.AppContext;
import com.taldatec.common.utils.CommonUtils;

public class FlurryTracker {

    /**
     * 初始化
     */
    public static void init(){
        // The user id is set before FlurryAgent.init, so it is already in place when the agent
        // starts.
        FlurryTracker.setUserId(CommonUtils.getUUID(AppContext.get()));
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(AppContext.get(), "YOUR_FLURRY_API_KEY");
    }

    /**
     * 记录开始
     * @param activity
     */
    public static void startSession(Context activity)
    {
        FlurryAgent.onStartSession(activity);
    }
    public static void setUserId(String userId)
    {
        FlurryAgent.setUserId(userId);
    }

    /**
     * 停止
     * @param activity
     */
    public static void endSession(Context activity)
    {
        FlurryAgent.onEndSession(activity);
    }
}
