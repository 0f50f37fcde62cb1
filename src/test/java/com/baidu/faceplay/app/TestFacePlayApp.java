package com.baidu.faceplay.app;

import com.taldatec.download.MoboDownload;
import com.taldatec.task.HttpTaskManager;

import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of the manifest's FacePlayApp (it looks for "Test" + the
 * application's name). Each test builds a new Application in the same process, and
 * MoboDownload and HttpTaskManager refuse a second start, so their one-per-process state is
 * cleared first; then FacePlayApp starts as it does on a device.
 */
public class TestFacePlayApp extends FacePlayApp {

    @Override
    public void onCreate() {
        clear(MoboDownload.class, "appContext");
        clear(HttpTaskManager.class, "sInstance");
        super.onCreate();
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
