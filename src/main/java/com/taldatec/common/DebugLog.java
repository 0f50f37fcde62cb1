package com.taldatec.common;

import android.content.Context;

import com.taldatec.common.app.AppContext;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.GlobalConfig;

/**
 * The framework's debug switch and its first init: sets the application Context and the log dir.
 */
public class DebugLog {

    public static void setDebugEnabled(boolean enabled) {
        GlobalConfig.debug = enabled;
    }

    public static void init(Context context) {
        AppContext.init(context);
        Logger.setLogDir(context.getFilesDir());
    }
}
