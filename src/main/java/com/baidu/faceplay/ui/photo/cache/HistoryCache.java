/*
 * Keeps the history list of face photos in memory, keyed by path, backed by the facehistory table
 * through FaceHistoryDao. One process-wide instance is built from the application context. load
 * reads the rows once, newest _id first, into the map; later calls answer from the map on the main
 * thread. add, update and remove write through to the table, and remove also deletes the photo's
 * stored file on a background thread. Unlike FacePhotoCache, loading here keeps every record it
 * receives without checking the source image.
 */
package com.baidu.faceplay.ui.photo.cache;

import android.content.Context;

import com.baidu.faceplay.ui.photo.cache.db.FaceHistoryDao;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.taldatec.common.db.dao.AsyncLoader;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class HistoryCache {
    private static final String TAG = HistoryCache.class.getSimpleName();
    private Context context;
    private static volatile HistoryCache instance;
    /**
     * Becomes true only when a load reports back, succeeded or not; a call made while the first
     * load is running starts another one.
     */
    private boolean loaded;
    private FaceHistoryDao dao;
    private ConcurrentHashMap<String, PhotoInfo> entries;

    private HistoryCache(Context context) {
        this.context = context;
        entries = new ConcurrentHashMap<String, PhotoInfo>();
        dao = new FaceHistoryDao(this.context);
    }

    public static HistoryCache getInstance(Context context) {
        if (instance == null) {
            synchronized (HistoryCache.class) {
                if (instance == null) {
                    instance = new HistoryCache(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public PhotoInfo remove(String path) {
        PhotoInfo removed = null;
        if (path != null) {
            // The row and file are touched only when the path was actually cached, so an unknown
            // or already removed path returns null and changes nothing.
            removed = entries.remove(path);
            if (removed != null) {
                dao.delete(path);
                // A final copy is needed so the anonymous Runnable can capture the removed photo.
                final PhotoInfo photo = removed;
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The file is deleted off the calling thread; by this time its row and map
                        // entry are already gone.
                        FileUtils.deleteFile(photo.filePath);
                    }
                });
            }
        }
        return removed;
    }

    public List<PhotoInfo> getSortedEntries() {
        ArrayList<PhotoInfo> entryList = new ArrayList<PhotoInfo>(entries.values());
        Collections.sort(entryList, new Comparator<PhotoInfo>() {
            @Override
            public int compare(PhotoInfo lhs, PhotoInfo rhs) {
                // Descending rowId, newest first, matching the "_id DESC" order used by load; for
                // example, rowIds 3, 7, 5 come out as 7, 5, 3.
                return (int) (rhs.rowId - lhs.rowId);
            }
        });
        return entryList;
    }

    public void add(PhotoInfo photo) {
        if (photo != null) {
            entries.put(photo.path, photo);
            dao.insert(photo);
        }
    }

    public void load(final HistoryLoadCallback callback) {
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
                    // Every record handed over is cached, with no file check at this level.
                    entries.put(raw.path, raw);
                    return raw;
                }
            }, new AsyncLoader.ResultCallback<List<PhotoInfo>>() {
                @Override
                public void onResult(boolean succeed, List<PhotoInfo> result, Throwable error) {
                    loaded = true;
                    if (callback != null) {
                        callback.onLoaded(result);
                    }
                }
            }, null, null, null, null, "_id DESC", null);
        }
    }

    public void update(PhotoInfo photo) {
        if (photo != null) {
            // Only photos already in the map are written; a null path or an unknown photo is
            // ignored, and the map entry itself is left unchanged.
            if (photo.path == null || !entries.containsKey(photo.path)) {
                return;
            }
            // toContentValues leaves _id out, so deleting and reinserting gives the row a new,
            // higher _id from the autoincrement column, and after a reload the photo sorts as the
            // newest.
            dao.delete(photo.path);
            dao.insert(photo);
        }
    }

    public interface HistoryLoadCallback {
        public void onLoaded(List<PhotoInfo> entries);
    }
}
