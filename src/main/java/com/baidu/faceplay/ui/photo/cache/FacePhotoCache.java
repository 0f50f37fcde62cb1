/*
 * Keeps an in-memory map of face photos, keyed by path, in step with the facephoto table through
 * FacePhotoDao. One process-wide instance is built from the application context. loadAll fills the
 * map from the database on its first completed run and drops records whose source image is gone;
 * later calls answer from the map on the main thread. add writes to both the map and the table.
 * get and getSortedEntries read only the map, so they see nothing from the database until a load
 * has finished.
 */
package com.baidu.faceplay.ui.photo.cache;

import android.content.Context;

import com.baidu.faceplay.ui.photo.cache.db.FacePhotoDao;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.taldatec.common.db.dao.AsyncLoader;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FacePhotoCache {
    private static final String TAG = FacePhotoCache.class.getSimpleName();
    private Context context;
    private static volatile FacePhotoCache instance;
    /**
     * Set only when a database load reports back, whether it succeeded or not; until then every
     * loadAll call starts another load.
     */
    private boolean loaded;
    private FacePhotoDao dao;
    private ConcurrentHashMap<String, PhotoInfo> entries;

    private FacePhotoCache(Context context) {
        this.context = context;
        entries = new ConcurrentHashMap<String, PhotoInfo>();
        dao = new FacePhotoDao(this.context);
    }

    public static FacePhotoCache getInstance(Context context) {
        if (instance == null) {
            synchronized (FacePhotoCache.class) {
                if (instance == null) {
                    // The application context is kept so the singleton never holds on to an
                    // Activity passed in by the first caller.
                    instance = new FacePhotoCache(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public PhotoInfo get(String key) {
        PhotoInfo result = null;
        if (key != null) {
            result = entries.get(key);
        }
        return result;
    }

    public List<PhotoInfo> getSortedEntries() {
        // Copying the values gives the caller a snapshot that later add or load calls do not
        // change.
        ArrayList<PhotoInfo> entryList = new ArrayList<PhotoInfo>(entries.values());
        Collections.sort(entryList, new Comparator<PhotoInfo>() {
            @Override
            public int compare(PhotoInfo lhs, PhotoInfo rhs) {
                // Ascending rowId, so the oldest row comes first; for example, rowIds 7, 3, 5 come
                // out as 3, 5, 7.
                return (int) (lhs.rowId - rhs.rowId);
            }
        });
        return entryList;
    }

    public void add(PhotoInfo photo) {
        if (photo != null) {
            // A photo with the same path replaces the earlier map entry.
            entries.put(photo.path, photo);
            dao.insert(photo);
        }
    }

    public void loadAll(final PhotoLoadCallback callback) {
        if (loaded) {
            if (callback != null) {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(getSortedEntries());
                    }
                });
            }
        } else {
            dao.loadAsync(new AsyncLoader.Transformer<PhotoInfo>() {
                @Override
                public PhotoInfo transform(PhotoInfo raw) {
                    // displayName holds the originpath column, so this checks the source image,
                    // while FacePhotoDao.toPhoto checks the stored copy at filePath.
                    if (new File(raw.displayName).exists()) {
                        entries.put(raw.path, raw);
                    } else {
                        // When the source is gone, the stored copy and its row are removed too,
                        // and null is returned for this record.
                        FileUtils.deleteFile(raw.filePath);
                        dao.delete(raw.path);
                        Logger.log(TAG, "originPath is not exist:" + raw.displayName);
                        raw = null;
                    }
                    return raw;
                }
            }, new AsyncLoader.ResultCallback<List<PhotoInfo>>() {
                @Override
                public void onResult(boolean succeed, List<PhotoInfo> result, Throwable error) {
                    loaded = true;
                    if (callback != null) {
                        // The loader's result list is passed on as delivered, not through
                        // getSortedEntries, so its order is the loader's.
                        callback.onLoaded(result);
                    }
                }
            });
        }
    }

    public interface PhotoLoadCallback {
        public void onLoaded(List<PhotoInfo> entries);
    }
}
