/*
 * Keeps a process-wide registry of saved face videos in a concurrent map keyed by each item's key,
 * mirrored in a FaceVideoDao store. The first loadVideos reads the store asynchronously. It drops
 * rows whose video file has vanished, deleting their thumbnail and store row, and fills the map
 * with the rest. Once loaded is set, later calls answer from the map on the main thread. addVideo
 * and removeVideo update the map and the store together, and removal deletes the video and
 * thumbnail files in the background.
 */
package com.baidu.faceplay.ui.drawer.collect;

import android.content.Context;

import com.baidu.faceplay.ui.drawer.collect.dao.FaceVideoDao;
import com.baidu.faceplay.ui.drawer.collect.model.FaceVideoItem;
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

public class CollectionManager {

    private static final String TAG = CollectionManager.class.getSimpleName();
    private static volatile CollectionManager instance;

    private Context context;
    private FaceVideoDao store;
    private ConcurrentHashMap<String, FaceVideoItem> videos;
    private boolean loaded;

    /**
     * Double-checked locking on the volatile field creates one instance. It keeps the application
     * context rather than the caller's context.
     */
    public static CollectionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CollectionManager.class) {
                if (instance == null) {
                    instance = new CollectionManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private CollectionManager(Context context) {
        this.context = context;
        videos = new ConcurrentHashMap<>();
        store = new FaceVideoDao(context);
    }

    public FaceVideoItem removeVideo(String videoPath) {
        FaceVideoItem item = null;
        // The given path is used as both the map key and the store key, so only an item whose key
        // equals it is found. A miss returns null and changes nothing.
        if (videoPath != null) {
            item = videos.remove(videoPath);
            if (item != null) {
                final FaceVideoItem rv = item;
                store.delete(videoPath);
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.deleteFile(rv.originPath);
                        FileUtils.deleteFile(rv.thumbPath);
                    }
                });
            }
        }
        return item;
    }

    /**
     * Returns a sorted snapshot copy of the map's values, ordered by rowId descending; for
     * example, rowIds 3, 7 and 5 come out as 7, 5, 3.
     */
    public List<FaceVideoItem> getVideos() {
        final List<FaceVideoItem> copy = new ArrayList<>(videos.values());
        Collections.sort(copy, new Comparator<FaceVideoItem>() {
            @Override
            public int compare(FaceVideoItem lf, FaceVideoItem rt) {
                return (int) (rt.rowId - lf.rowId);
            }
        });
        return copy;
    }

    public void loadVideos(final LoadCallback callback) {
        // After a completed load, the answer comes from the map and is posted to the main thread.
        if (loaded) {
            if (callback != null) {
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(getVideos());
                    }
                });
            }
        } else {
            // Called for each stored row. A row whose video file exists goes into the map and is
            // returned. Otherwise its thumbnail and store row are deleted and null is returned.
            AsyncLoader.Transformer<FaceVideoItem> transformer = new AsyncLoader.Transformer<FaceVideoItem>() {
                @Override
                public FaceVideoItem transform(FaceVideoItem source) {
                    File faceVideo = new File(source.originPath);
                    FaceVideoItem rv = null;
                    if (faceVideo.exists()) {
                        rv = source;
                        videos.put(rv.key, rv);
                    } else {
                        FileUtils.deleteFile(source.thumbPath);
                        store.delete(source.key);
                        Logger.log(TAG, "faceVideo is not exist:"+source.originPath);
                    }
                    return rv;
                }
            };
            // Rows are requested ordered by _id descending, and the remaining query arguments are
            // left null.
            store.loadAsync(transformer, new AsyncLoader.ResultCallback<List<FaceVideoItem>>() {
                @Override
                public void onResult(boolean success, List<FaceVideoItem> result, Throwable error) {
                    // loaded is set whether or not the load succeeded, and the result list is
                    // passed straight to the callback.
                    loaded = true;
                    if (callback != null) {
                        callback.onLoaded(result);
                    }
                }
            }, null, null, null, null, "_id DESC", null);
        }
    }
    
    /**
     * A null item is ignored; otherwise the item goes into both the map and the store under its
     * key.
     */
    public void addVideo(FaceVideoItem item) {
        if (item != null) {
            videos.put(item.key, item);
            store.insert(item);
        }
    }

    public interface LoadCallback {
        void onLoaded(List<FaceVideoItem> items);
    }
}
