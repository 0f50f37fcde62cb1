/*
 * Callback interface for downloads: prepare takes only a Context, and shouldHandle returns a yes
 * or no for each download URL and target folder; ConfigBuilder.build falls back to EMPTY when none
 * is set.
 */
package com.taldatec.download;

import android.content.Context;

public interface DownloadListener {

    /**
     * No-op listener; shouldHandle accepts every download.
     */
    DownloadListener EMPTY = new DownloadListener() {
        @Override
        public void prepare(Context context) {

        }

        @Override
        public boolean shouldHandle(Context context, String downloadUrl, String targetFolder) {
            return true;
        }
    };

    void prepare(Context context);

    boolean shouldHandle(Context context, String downloadUrl, String targetFolder);

}
