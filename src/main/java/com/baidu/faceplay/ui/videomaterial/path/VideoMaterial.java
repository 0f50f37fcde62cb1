/*
 * A video material as served in JSON: ids, title, media URLs, size and MD5, plus client-side
 * download state, progress and a loaded flag. It parses from JSON and writes back with the same
 * keys, travels between components as a Parcelable, and acts as a Downloadable for the download
 * manager. For that role, getTitle supplies the key and getRecord builds a
 * VideoMaterialDownloadTask. Items with videoId "-1" are bundled: their URLs stay relative and
 * name files under material_cache, while other items live under getCacheDir()/<id>/.
 */
package com.baidu.faceplay.ui.videomaterial.path;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.baidu.faceplay.app.AppDirs;
import com.baidu.faceplay.app.FacePlayApp;
import com.baidu.faceplay.common.net.ApiConfig;
import com.baidu.faceplay.download.DownloadConfig;
import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.faceplay.ui.videomaterial.AssetCopyRunnable;
import com.baidu.faceplay.ui.videomaterial.UnzipRunnable;
import com.baidu.faceplay.ui.videomaterial.download.VideoMaterialDownloadTask;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.json.Json;
import com.taldatec.common.json.JsonArray;
import com.taldatec.common.json.JsonException;
import com.taldatec.common.json.JsonObject;
import com.taldatec.common.json.impl.JsonArrayImpl;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.ThreadUtils;
import com.taldatec.download.manager.DownloadManager;
import com.taldatec.download.manager.DownloadRecord;
import com.taldatec.download.manager.DownloadUtils;
import com.taldatec.download.manager.Downloadable;
import com.taldatec.download.manager.TaskActionHandler;
import com.taldatec.download.manager.TaskState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoMaterial implements Parcelable, Downloadable {
    public static final Parcelable.Creator<VideoMaterial> CREATOR = new Parcelable.Creator<VideoMaterial>() {
        public VideoMaterial createFromParcel(Parcel source) {
            return new VideoMaterial(source);
        }

        public VideoMaterial[] newArray(int size) {
            return new VideoMaterial[size];
        }
    };
    public String videoId;
    public String title;
    public String artworks;
    public String videoUrl;
    public long videoSize;
    public String md5;
    public String thumbUrl;
    public String uploader;
    /**
     * For bundled items this is a file name under material_cache, not a URL.
     */
    public String lmksUrl;
    /**
     * Lazily built download key returned by getTitle.
     */
    private String cachedId;
    /**
     * Not parcelled, so an unparcelled copy starts in UNDOWNLOAD with progress 0 and loaded false.
     */
    private TaskState downloadState = TaskState.UNDOWNLOAD;
    private int progress;
    private boolean loaded;

    public VideoMaterial() {

    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; a change to either method
     * must be mirrored in the other.
     */
    public VideoMaterial(Parcel in) {
        videoId = in.readString();
        title = in.readString();
        artworks = in.readString();
        videoUrl = in.readString();
        videoSize = in.readLong();
        md5 = in.readString();
        thumbUrl = in.readString();
        uploader = in.readString();
        lmksUrl = in.readString();
    }

    /**
     * Matches id against each item's download key from getTitle, not against videoId or title, and
     * returns the first match. An empty id or a null list returns null.
     */
    public static VideoMaterial findById(String id, List<VideoMaterial> list) {
        if (!TextUtils.isEmpty(id) && list != null) {
            for (VideoMaterial material : list) {
                if (id.equals(material.getTitle())) {
                    return material;
                }
            }
        }
        return null;
    }

    /**
     * A null or empty list and a JSONException all give "", and parseList turns "" back into an
     * empty list.
     */
    public static String toJsonArray(List<VideoMaterial> list) {
        if (list != null && list.size() > 0) {
            try {
                JsonArray array = new JsonArrayImpl();
                for (VideoMaterial material : list) {
                    array.put(material.toJsonObject());
                }
                return array.toJsonString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Items that fail parseFromJson are dropped, and per-item errors are logged and skipped. Any
     * other exception is logged, and the list collected so far is returned.
     */
    public static List<VideoMaterial> parseList(String array) {
        final List<VideoMaterial> list = new ArrayList<>();
        if (!TextUtils.isEmpty(array)) {
            try {
                JsonArray o = new JsonArrayImpl(array);
                o.forEach(new Json.ArrayCallback<JsonObject>() {
                    @Override
                    public void onItem(JsonObject item, int index, int count) {
                        VideoMaterial material = new VideoMaterial();
                        boolean valid = material.parseFromJson(item);
                        Logger.debug("VideoMaterialVo", "onNext: " + material.title + "," + material.getStatus());
                        if (valid) {
                            list.add(material);
                        }
                    }

                    @Override
                    public void onError(JsonException ex, int index, int count) {
                        Logger.error("VideoMaterialVo", "onError: ", ex);
                    }
                });
            } catch (Exception e) {
                Logger.error("VideoMaterialVo", "getVMListFromJson: ", e);
            }
        }
        return list;
    }

    /**
     * Only STARTUP, WAITING, CHECKING, DOWNLOADING and RESUME count as in progress; PAUSED,
     * FINISH, FAILED and the rest give false.
     */
    public static boolean isDownloading(TaskState status) {
        switch (status) {
            case STARTUP:
            case WAITING:
            case CHECKING:
            case DOWNLOADING:
            case RESUME:
                return true;
        }
        return false;
    }

    public static String getCacheDir() {
        return AppDirs.getCacheChildPath("video_material");
    }

    public String getVideoId() {
        return videoId;
    }

    /**
     * Requires a completed download record for this material's key, because it reads filePath
     * straight from the returned record.
     */
    public String getDownloadPath(Context context) {
        return DownloadManager.getInstance(context).getCompletedTask(getTitle()).filePath;
    }

    /**
     * Skips the work when the loaded flag is already set; otherwise it prepares the files on a
     * background thread.
     */
    public void download(final Context context, boolean notify) {
        if (!isLoaded()) {
            // For example, videoId "-1" copies bundled assets into material_cache, and "12" goes
            // through UnzipRunnable. videoId must be non-null here.
            ThreadUtils.runInBackground(videoId.equals("-1") ? new AssetCopyRunnable(context, this, AppDirs.getCacheChildPath("material_cache"), notify) : new UnzipRunnable(context, this, notify));
        }
    }

    /**
     * Synchronized like isLoaded, so a value written on a worker thread is seen by the thread that
     * later calls download.
     */
    public synchronized void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean parseFromJson(JsonObject o) {
        this.videoId = o.getString("video_id");
        this.title = o.getString("title");
        this.artworks = o.getString("artworks");
        this.videoUrl = o.getString("video_url");
        this.videoSize = o.getLong("video_size");
        this.md5 = o.getString("md5");
        this.thumbUrl = o.getString("thumb");
        this.uploader = o.getString("uploader");
        this.lmksUrl = o.getString("lmks_url");
        // Relative paths become image URLs unless the item is bundled. For example, "a/b.jpg" with
        // videoId "12" goes through toImageUrl, but stays "a/b.jpg" for "-1". Values that already
        // start with http are left alone, so re-parsing output from toJsonObject does not prefix
        // them twice.
        if (artworks != null && !artworks.startsWith("http") && !"-1".equals(videoId)) {
            artworks = ApiConfig.toImageUrl(artworks);
        }
        if (thumbUrl != null && !thumbUrl.startsWith("http") && !"-1".equals(videoId)) {
            thumbUrl = ApiConfig.toImageUrl(thumbUrl);
        }
        if (lmksUrl != null && !lmksUrl.startsWith("http") && !"-1".equals(videoId)) {
            lmksUrl = ApiConfig.toImageUrl(lmksUrl);
        }
        // Runs after every field is assigned. getTitle caches the key built from videoId the first
        // time it is called, so using it before videoId is set would fix a wrong key.
        TaskActionHandler.refreshStatus(FacePlayApp.getApp(), this);
        Logger.debug("VideoMaterialVo", "parseFromJSON: " + title + "," + downloadState);
        // Valid only when videoId and videoUrl are both non-empty; the status refresh above has
        // already run even for invalid items.
        return !(TextUtils.isEmpty(videoId) || TextUtils.isEmpty(videoUrl));
    }

    @Override
    public String getTitle() {
        if (TextUtils.isEmpty(cachedId)) {
            cachedId = DownloadUtils.buildKey(DownloadConfig.VIDEO_MATERIAL, getVideoId());
        }
        return cachedId;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public void setStatus(TaskState status) {
        this.downloadState = status;
    }

    @Override
    public TaskState getStatus() {
        return downloadState;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public DownloadRecord getRecord() {
        // Builds a fresh record on each call, with videoId as the file name and the title used for
        // both title and subtitle.
        VideoMaterialDownloadTask task = new VideoMaterialDownloadTask();
        task.setFileName(videoId);
        task.setSource(DownloadConfig.VIDEO_MATERIAL);
        task.setTitle(title);
        task.setSubtitle(title);
        task.setSize(videoSize);
        task.setMd5(md5);
        task.setImageUrl(thumbUrl);
        task.setDownloadUrl(videoUrl);
        return task;
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal when both ids are non-null and match, and bundled "-1" items must
        // also share videoUrl. Otherwise it falls back to Object identity.
        if (o instanceof VideoMaterial) {
            VideoMaterial item = (VideoMaterial) o;
            // Bundled items all carry the id "-1"; their file name tells them apart.
            if (item.videoId != null && videoId != null && videoId.equals(item.videoId)
                    && (!videoId.equals("-1") || TextUtils.equals(videoUrl, item.videoUrl))) {
                return true;
            }
        }
        return super.equals(o);
    }

    /**
     * Uses the same keys parseFromJson reads, so a list written with toJsonArray can be read back
     * with parseList.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("video_id", videoId);
        o.put("title", title);
        o.put("artworks", artworks);
        o.put("video_url", videoUrl);
        o.put("video_size", videoSize);
        o.put("md5", md5);
        o.put("thumb", thumbUrl);
        o.put("uploader", uploader);
        o.put("lmks_url", lmksUrl);
        return o;
    }

    public VideoSource toVideoSource() {
        VideoSource model = new VideoSource();
        try {
            // "-1" becomes -1; a non-numeric id such as "abc" leaves model.id at its VideoSource
            // default and only prints the stack trace.
            model.id = Integer.valueOf(videoId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        model.videoPath = getVideoPath();
        model.landmarksPath = getLmksPath();
        model.name = title;
        return model;
    }

    /**
     * True only when both the landmarks file and the video file exist at the computed paths.
     */
    public boolean isCached() {
        return FileUtils.fileExists(getLmksPath()) && FileUtils.fileExists(getVideoPath());
    }

    public String getLmksPath() {
        // For videoId "12" this is getCacheDir()/12/12.mp4.lmks. For a bundled item it is the
        // material_cache directory joined with lmksUrl.
        return videoId.equals("-1") ? AppDirs.getCacheChildPath("material_cache") + File.separator + lmksUrl : (getCacheDir() + File.separator + videoId + File.separator + videoId + ".mp4.lmks");
    }

    public String getVideoPath() {
        // Follows the same layout as getLmksPath: getCacheDir()/12/12.mp4 for id "12", or
        // material_cache joined with videoUrl for a bundled item.
        return videoId.equals("-1") ? AppDirs.getCacheChildPath("material_cache") + File.separator + videoUrl : (getCacheDir() + File.separator + videoId + File.separator + videoId + ".mp4");
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.videoId);
        dest.writeString(this.title);
        dest.writeString(this.artworks);
        dest.writeString(this.videoUrl);
        dest.writeLong(this.videoSize);
        dest.writeString(this.md5);
        dest.writeString(this.thumbUrl);
        dest.writeString(this.uploader);
        dest.writeString(this.lmksUrl);
    }
}
