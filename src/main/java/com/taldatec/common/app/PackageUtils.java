package com.taldatec.common.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * 应用包信息工具类
 */
public class PackageUtils {

    /**
     * @return the installed package's info, or null when it is not installed
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The packages of the processes running in the foreground, in the order the system lists them;
     * empty when there are none.
     */
    public static String[] getForegroundPackages(ActivityManager am) {
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return new String[0];
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && info.pkgList != null) {
                return info.pkgList;
            }
        }
        return new String[0];
    }
}
