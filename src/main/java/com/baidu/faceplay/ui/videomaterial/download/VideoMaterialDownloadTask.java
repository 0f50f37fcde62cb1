/*
 * Download record for a video material archive: once downloaded and checked, the archive is
 * unzipped into VideoMaterial.getCacheDir(). The MD5 hook also serves as the extraction step, so a
 * failed unzip is reported exactly like a checksum mismatch. The source is pinned to
 * VIDEO_MATERIAL, and copy keeps the subclass.
 */
package com.baidu.faceplay.ui.videomaterial.download;

import com.baidu.faceplay.common.storage.ZipUtils;
import com.baidu.faceplay.download.DownloadConfig;
import com.baidu.faceplay.ui.videomaterial.path.VideoMaterial;
import com.taldatec.common.log.Logger;
import com.taldatec.download.manager.DownloadRecord;
import com.taldatec.download.manager.ResType;

import java.io.IOException;

public class VideoMaterialDownloadTask extends DownloadRecord {

    /**
     * Extracts into the same directory that VideoMaterial builds its non-bundled video and
     * landmark paths from. An IOException is printed and turned into false.
     */
    private boolean unzipResource() {
        boolean res = false;
        try {
            Logger.debug("VMDownload", "unzip start : " + getFileName());
            ZipUtils.unzip(filePath, VideoMaterial.getCacheDir());
            Logger.debug("VMDownload", "unzip end");
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public void onStatusText(String text) {

    }

    @Override
    public DownloadRecord copy() {
        // Creating the subclass before copyFrom keeps these overrides on the copy.
        VideoMaterialDownloadTask task = new VideoMaterialDownloadTask();
        task.copyFrom(this);
        return task;
    }

    @Override
    protected int getRetryLimit() {
        return 2;
    }

    @Override
    protected boolean hasMd5() {
        return true;
    }

    /**
     * Verifies the MD5 (when the base record has one) and then unpacks the archive.
     */
    @Override
    protected boolean isMd5Matching() {
        boolean res = false;
        // Uses the base class's hasMd5, not the override below that always returns true. With no
        // stored MD5 the check is skipped and only the unzip decides the result.
        if (!super.hasMd5() || super.isMd5Matching()) {
            res = unzipResource();
        } else {
            Logger.warn("check res file MD5 failed: " + filePath);
        }
        return res;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public void setSource(ResType source) {
        super.setSource(DownloadConfig.VIDEO_MATERIAL);
    }

    @Override
    public ResType getSource() {
        return DownloadConfig.VIDEO_MATERIAL;
    }
}
