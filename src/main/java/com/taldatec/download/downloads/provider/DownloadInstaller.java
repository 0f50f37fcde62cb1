/*
 * Opens a finished download's file through an ACTION_VIEW intent typed by its MIME type. The file
 * is reached either from a download id or from a path, and every failure returns false rather than
 * throwing.
 */
package com.taldatec.download.downloads.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.taldatec.download.downloads.DownloadBase;
import com.taldatec.download.downloads.DownloadEnqueuer;
import com.taldatec.download.manager.DownloadUtils;

import java.io.File;

/**
 * Opens a finished download with the app that views its type.
 */
public class DownloadInstaller {

    public static boolean install(Context context, long downloadId) {
        DownloadBase info = DownloadEnqueuer.getInstance(context).getInfo(downloadId);
        // Returns false when the enqueuer knows no download with that id; otherwise the path
        // checks below decide.
        return info != null && install(context, info.filePath);
    }

    public static boolean install(Context context, String localPath) {
        // A missing path, a directory or a file not yet written all give false before any intent
        // is built.
        if (TextUtils.isEmpty(localPath) || !new File(localPath).isFile()) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(localPath)), DownloadUtils.getMimeType(localPath));
            // Starting an activity from a context that is not an Activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // no viewer, or file URIs refused by the platform
            Log.w("DownloadInstaller", "cannot open " + localPath + ": " + e);
            return false;
        }
    }
}
