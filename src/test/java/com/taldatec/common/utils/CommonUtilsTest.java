/*
 * Checks that CommonUtils.isMainProcess still answers true when the only listed running process
 * has this pid and the package name as its process name but only cached, background importance.
 */
package com.taldatec.common.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonUtilsTest {

    @Test
    public void mainProcessInTheBackgroundIsStillTheMainProcess() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo main = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), new String[]{app.getPackageName()});
        // Cached importance marks the process as backgrounded, so the check must not depend on
        // importance.
        main.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The shadow ActivityManager now reports exactly this one process.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(main));
        assertTrue(CommonUtils.isMainProcess(app));
    }
}
