/*
 * Starts downloads for DownloadRecords. startDownload runs the registered interceptors.
 * enqueueDownload validates the record, builds its key, and asks DownloadManager for an active or
 * completed task with that key before enqueuing a new DownloadRequest. A fresh enqueue produces a
 * copy of the record that carries the key, the returned download id, STARTUP status and
 * DOWNLOADING state. That copy is registered with DownloadManager and passed to ResStateManager.
 * Helpers build keys, guess MIME types from URL extensions and replace unsafe file-name characters
 * with underscores.
 */
package com.taldatec.download.manager;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.CommonUtils;
import com.taldatec.download.MoboDownload;
import com.taldatec.download.downloads.DownloadEnqueuer;
import com.taldatec.download.downloads.DownloadRequest;
import com.taldatec.download.downloads.provider.DownloadInstaller;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadUtils {

    public static String buildKey(ResType type, String name) {
        StringBuilder builder = new StringBuilder();
        // The key is the type's name, a hyphen, then the name. A null type throws, which is why
        // isValidDownload requires a source.
        builder.append(type.name).append("-").append(name);
        return builder.toString();
    }

    public static String getMimeType(String url) {
        String type = "";
        try {
            String extension = url.substring(url.lastIndexOf('.') + 1);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // An unknown extension yields null, while an exception leaves the empty string.
            type = mime.getMimeTypeFromExtension(extension);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    private static String sanitizeFileName(String title, String desFileName) {

        String fileName = desFileName;

        if (!TextUtils.isEmpty(title)) {
            // A non-empty title takes precedence over the given name.
            fileName = title;
        }

        if (!TextUtils.isEmpty(fileName)) {
            String regEx = "[\\?\\[\\]\\*\\+\\$\\^\\{\\}\\|\\\\!#=<>@%&~`;\"',/ ]";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(fileName);
            // Each listed character or space becomes an underscore, so My Game! becomes My_Game_.
            fileName = m.replaceAll("_");
        }

        return fileName;
    }

    /**
     * Returns true when an existing task was resumed or an intact completed file was installed,
     * and false when the caller should enqueue anew.
     */
    private static boolean handleExistingDownload(Context context, DownloadRecord resDownload) {

        boolean handled = true;
        DownloadManager manager = DownloadManager.getInstance(context);
        DownloadRecord activeResDownload = manager.getActiveTask(resDownload.getTaskKey());

        // An active task that is not DOWNLOADING falls through to the completed-task check.
        if (activeResDownload != null && activeResDownload.isDownloading()) {
            manager.resumeTask(activeResDownload);
            Log.e("ResDerUtils", "res is downloading, resume it");
        } else {
            DownloadRecord completeResDownload = manager.getCompletedTask(resDownload.getTaskKey());
            if (completeResDownload != null) {
                if (completeResDownload.isFileAvailable() && !completeResDownload.isBroken()) {
                    DownloadInstaller.install(context, completeResDownload.getLocalPath());
                    Log.e("ResDerUtils", "history and package is already existed, install it");
                    return handled;
                }
                // The file is missing or broken, remove the download entry
                manager.deleteTask(resDownload.getTaskKey());
                Logger.warn("ResDerUtils", "file is not exist or broken，delete and re-download");
            }
            handled = false;
        }
        return handled;
    }

    public static boolean isValidDownload(DownloadRecord resDownload) {
        return resDownload != null
                && resDownload.getSource() != null
                && !TextUtils.isEmpty(resDownload.getFileName())
                && CommonUtils.isHttpUrl(resDownload.getUrl());
    }

    public static void startDownload(DownloadRecord resDownload) {

        if (resDownload == null) {
            return;
        }

        // Records the interceptors reject are only logged, never enqueued.
        if (MoboDownload.getInterceptors().accept(resDownload)) {
            enqueueDownload(resDownload);
        } else {
            Logger.warn("ResDerUtils", "DownloadPreChecker check not pass: " + resDownload);
        }
    }

    /**
     * The custom name when set, otherwise the MIME type guessed from the URL.
     */
    private static String getMimeType(DownloadRecord resDownload) {
        return TextUtils.isEmpty(resDownload.getCustomFileName())
                ? getMimeType(resDownload.getUrl()) : resDownload.getCustomFileName();
    }

    private static void enqueueDownload(DownloadRecord resDownload) {

        Context context = MoboDownload.getAppContext();
        if (!isValidDownload(resDownload)) {
            Log.e("ResDerUtils", "ResDownload is not Valid: " + resDownload);
            return;
        }

        String key = buildKey(resDownload.getSource(), resDownload.getFileName());
        String url = resDownload.getUrl();

        if (MoboDownload.debug) {
            Log.d("ResDerUtils", "Start Download：" + resDownload.getTitle() + " url:  " + url);
        }

        // 查看下载记录
        if (!handleExistingDownload(context, resDownload)) {
            try {
                // The title, or the key when the title is empty, is sanitized and used as the
                // destination path, while the unsanitized key is the destination file name.
                String desFileName = sanitizeFileName(resDownload.getTitle(), key);
                DownloadRequest.Builder builder = new DownloadRequest.Builder(Uri.parse(url));
                builder.setMimeType(getMimeType(resDownload));
                builder.setDescription(resDownload.getTitle());
                builder.setPriority(resDownload.getRetryLimit());
                builder.setTitle(resDownload.getTitle());
                builder.setDestinationFileName(key);
                builder.setDestinationPath(desFileName);
                long downloadId = DownloadEnqueuer.getInstance(context).enqueue(builder);

                // The copy carries only metadata, so the key and id are set on it. The caller's
                // record stays unchanged.
                DownloadRecord addResDownload = resDownload.copy();
                addResDownload.setDownloadKey(key);
                addResDownload.setDownloadId(downloadId);
                addResDownload.setStatus(TaskState.STARTUP);
                addResDownload.setDownloadState(DownloadRecord.DownloadState.DOWNLOADING);

                // The task is registered as active before the state is saved and listeners are
                // notified.
                DownloadManager.getInstance(context).addActiveTask(addResDownload);
                ResStateManager.getInstance(context).updateState(addResDownload);
                ResStateManager.getInstance(context).notifyProgressChange(addResDownload);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
