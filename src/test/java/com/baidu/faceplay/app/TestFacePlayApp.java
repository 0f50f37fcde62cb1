package com.baidu.faceplay.app;

import com.baidu.faceplay.database.FacePlayDbHelper;
import com.baidu.faceplay.ui.drawer.collect.CollectionManager;
import com.baidu.faceplay.ui.photo.cache.FacePhotoCache;
import com.baidu.faceplay.ui.photo.cache.HistoryCache;
import com.baidu.faceplay.ui.videomaterial.VideoMaterialPrefs;
import com.taldatec.common.bus.BusRegistry;
import com.taldatec.download.MoboDownload;
import com.taldatec.download.database.DownloaderDatabase;
import com.taldatec.download.downloads.DownloadEnqueuer;
import com.taldatec.download.manager.DownloadManager;
import com.taldatec.download.manager.ResStateManager;
import com.taldatec.task.HttpTaskManager;

import java.lang.reflect.Field;

/**
 * Robolectric uses this in place of the manifest's FacePlayApp (it looks for "Test" + the
 * application's name). Each test builds a new Application in the same process, and
 * MoboDownload and HttpTaskManager refuse a second start, so their one-per-process state is
 * cleared first, as are the singletons that keep the previous Application (database, caches,
 * connectivity bus, download tasks, material prefs); then FacePlayApp starts as it does on a device.
 */
public class TestFacePlayApp extends FacePlayApp {

    @Override
    public void onCreate() {
        clear(MoboDownload.class, "appContext");
        clear(HttpTaskManager.class, "sInstance");
        for (Class<?> owner : new Class<?>[]{DownloadManager.class, ResStateManager.class,
                DownloadEnqueuer.class, DownloaderDatabase.class, VideoMaterialPrefs.class,
                FacePlayDbHelper.class, CollectionManager.class, FacePhotoCache.class, HistoryCache.class,
                BusRegistry.class}) {
            clear(owner, "instance");
        }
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
