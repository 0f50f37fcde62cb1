/*
 * Process-wide entry point that starts sniffers and remembers their successful results. Each sniff
 * method first looks the URL up in a 16-entry LRU cache, and a hit is handed to the listener at
 * once without making a sniffer. On a miss it builds a request and wraps the listener so that a
 * success is cached before being passed on. It then starts the sniffer and returns it so the
 * caller can cancel.
 */
package com.obmeria.playerlibrary.sniffer;

import android.util.LruCache;

import com.taldatec.common.utils.Preconditions;
import com.obmeria.playerlibrary.sniffer.googledrive.GoogleDriveSniffer;
import com.obmeria.playerlibrary.sniffer.googledrive.GoogleDriveSniffingInfo;
import com.obmeria.playerlibrary.sniffer.youtube.YoutubeSniffer;
import com.obmeria.playerlibrary.sniffer.youtube.YoutubeSniffingInfo;

public class SnifferManager {
    private static volatile SnifferManager instance;
    /**
     * Keyed by the requested URL, which the sniffers copy into their result; once more than 16
     * URLs are stored, the least recently used one is evicted.
     */
    private LruCache<String, SniffingInfo> cache = new LruCache<>(16);

    private SnifferManager() {
    }

    public static SnifferManager getInstance() {
        if (instance == null) {
            synchronized (SnifferManager.class) {
                if (instance == null) {
                    instance = new SnifferManager();
                }
            }
        }
        return instance;
    }

    /**
     * Flags the stored object itself as fromCache, so later holders of that same object see the
     * flag too. The unchecked cast takes its type from the caller's assignment.
     */
    private <T extends SniffingInfo> T getCached(String url) {
        SniffingInfo info = cache.get(url);
        if (info != null) {
            info.fromCache = true;
        }
        return (T) info;
    }

    public BaseSniffer<YoutubeSniffingInfo> sniffYoutube(String url, final SnifferCallback<YoutubeSniffingInfo> listener) {
        Preconditions.checkNotNull(url, "url");
        Preconditions.checkNotNull(listener, "listener");
        YoutubeSniffingInfo info = getCached(url);
        // A cache hit calls the listener synchronously on the calling thread, not through the
        // main-thread post, and returns null, so callers must check before cancelling.
        if (info != null) {
            listener.onResult(true, info);
            return null;
        } else {
            SniffingInfo sniffingInfo = new SniffingInfo();
            sniffingInfo.url = url;
            YoutubeSniffer youtubeSniffer = new YoutubeSniffer();
            youtubeSniffer.setCallback(new SnifferCallback<YoutubeSniffingInfo>() {
                @Override
                public void onResult(boolean success, YoutubeSniffingInfo result) {
                    // Failures are not cached, so the next call with this URL tries again.
                    if (success) {
                        cache.put(result.url, result);
                    }
                    listener.onResult(success, result);
                }
            });
            youtubeSniffer.startSniffing(sniffingInfo);
            return youtubeSniffer;
        }
    }

    /**
     * Same flow as sniffYoutube, with a GoogleDriveSniffer producing the result.
     */
    public BaseSniffer<GoogleDriveSniffingInfo> sniffGoogleDrive(String url, final SnifferCallback<GoogleDriveSniffingInfo> listener) {
        Preconditions.checkNotNull(url, "url");
        Preconditions.checkNotNull(listener, "listener");
        GoogleDriveSniffingInfo info = getCached(url);
        if (info != null) {
            listener.onResult(true, info);
            return null;
        } else {
            SniffingInfo sniffingInfo = new SniffingInfo();
            sniffingInfo.url = url;
            GoogleDriveSniffer driveSniffer = new GoogleDriveSniffer();
            driveSniffer.setCallback(new SnifferCallback<GoogleDriveSniffingInfo>() {
                @Override
                public void onResult(boolean success, GoogleDriveSniffingInfo result) {
                    if (success) {
                        cache.put(result.url, result);
                    }
                    listener.onResult(success, result);
                }
            });
            driveSniffer.startSniffing(sniffingInfo);
            return driveSniffer;
        }
    }

    /**
     * Runs the same YoutubeSniffer path and uses the same cache as sniffYoutube.
     */
    public BaseSniffer<YoutubeSniffingInfo> sniffExtractor(String url, final SnifferCallback<YoutubeSniffingInfo> listener) {
        Preconditions.checkNotNull(url, "url");
        Preconditions.checkNotNull(listener, "listener");
        YoutubeSniffingInfo info = getCached(url);
        if (info != null) {
            listener.onResult(true, info);
            return null;
        } else {
            SniffingInfo sniffingInfo = new SniffingInfo();
            sniffingInfo.url = url;
            YoutubeSniffer sniffer = new YoutubeSniffer();
            sniffer.setCallback(new SnifferCallback<YoutubeSniffingInfo>() {
                @Override
                public void onResult(boolean success, YoutubeSniffingInfo result) {
                    if (success) {
                        cache.put(result.url, result);
                    }
                    listener.onResult(success, result);
                }
            });
            sniffer.startSniffing(sniffingInfo);
            return sniffer;
        }
    }

}
