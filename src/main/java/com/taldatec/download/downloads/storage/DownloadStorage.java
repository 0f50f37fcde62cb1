package com.taldatec.download.downloads.storage;

import android.content.Context;
import android.os.Environment;

import com.taldatec.download.bridge.DownloadConfig;

import java.io.File;

/**
 * Where DownloadService writes the files: DEFAULT uses DownloadConfig.downloadPath on the external
 * storage, and the app's own files folder when that cannot be written.
 */
public class DownloadStorage {

    public static final DownloadStorage DEFAULT = new DownloadStorage();

    public File getDownloadDir(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = new File(Environment.getExternalStorageDirectory(), DownloadConfig.downloadPath);
            if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
                return dir;
            }
        }
        File dir = new File(context.getFilesDir(), "downloads");
        dir.mkdirs();
        return dir;
    }
}
