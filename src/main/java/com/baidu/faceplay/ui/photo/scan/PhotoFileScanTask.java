/*
 * Decides, for the generic directory walk, which folders to skip and which files to report as
 * photos. Before the walk, onStart records the app root directory and Android/data under external
 * storage as skipped folders. Only files ending in .jpg, .jpeg or .png are reported, and only when
 * FacePhotoCache has no record for the path with the same lastModified, so unchanged photos from
 * an earlier scan are not analysed again.
 */
package com.baidu.faceplay.ui.photo.scan;

import android.content.Context;
import android.os.Environment;

import com.baidu.faceplay.app.AppDirs;
import com.baidu.faceplay.ui.photo.cache.FacePhotoCache;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.baidu.faceplay.ui.photo.scan.core.ScanFileInfo;
import com.baidu.faceplay.ui.photo.scan.core.ScanTask;
import com.taldatec.common.log.Logger;

import java.io.File;
import java.util.HashSet;

public class PhotoFileScanTask extends ScanTask {

    private HashSet<String> filteredDirs = new HashSet<String>();

    /**
     * A cached record whose lastModified differs from the file's counts as not scanned, so an
     * edited photo is reported again.
     */
    private boolean isAlreadyScanned(Context context, File file) {
        String path = file.getPath();
        FacePhotoCache cache = FacePhotoCache.getInstance(context);
        PhotoInfo record = cache.get(path);
        if (record != null && record.lastModified == file.lastModified()) {
            Logger.d("PhotoScanTask", "needFiltered, record has existed: "
                    + file);
            return true;
        }
        return false;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // onStart runs on the scanner thread before the first directory is listed, so the set is
        // filled before shouldSkipDirectory is asked; repeated starts add the same strings and the
        // set keeps one copy.
        filteredDirs.add(new File(AppDirs.getRootDir()).
                getPath());
        filteredDirs.add(new File(Environment
                .getExternalStorageDirectory(), "/Android/data").getPath());
    }

    @Override
    public boolean shouldSkipDirectory(Context context, File file) {
        // The match is on the exact path string, and since a skipped folder is never opened,
        // everything beneath it is skipped too.
        if (filteredDirs.contains(file.getPath())) {
            Logger.d(PhotoFileScanTask.class.getSimpleName(),
                    "filterDirectory: " + file);
            return true;
        }
        return false;
    }

    @Override
    public ScanFileInfo createFileInfo(Context context, File file) {
        ScanFileInfo info = null;
        // Lowercasing lets "IMG.JPG" match; a null result means the walk neither records nor
        // reports the file.
        String fileName = file.getName().toLowerCase();
        if (fileName.endsWith(".jpg") || fileName.endsWith(".png")
                || fileName.endsWith(".jpeg")) {
            if (!isAlreadyScanned(context, file)) {
                info = new ScanFileInfo();
                info.path = file.getPath();
                info.size = file.length();
                info.name = file.getName();
                info.lastModified = file.lastModified();
            }
        }
        return info;
    }
}
