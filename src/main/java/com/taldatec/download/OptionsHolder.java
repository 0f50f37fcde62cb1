/*
 * Holds the DownloadResources used process-wide. It starts with a default whose resource ids are 0
 * and whose texts are all null, and setOptions, reached through
 * MoboDownload.ConfigBuilder.setOptions, replaces it.
 */
package com.taldatec.download;

public class OptionsHolder {

    /**
     * Callers reading texts from this default get null and must handle it.
     */
    static DownloadResources options = new DownloadResources() {

        @Override
        public int getIconResId() {
            return 0;
        }

        @Override
        public String getString(int resId) {
            return null;
        }

        @Override
        public String getString(String key) {
            return null;
        }

        @Override
        public int getLargeIconResId() {
            return 0;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public String getDownloadingText() {
            return null;
        }

        @Override
        public String getPausedText() {
            return null;
        }

        @Override
        public String getFailedText() {
            return null;
        }

        @Override
        public String getCompletedText() {
            return null;
        }

        @Override
        public String getInstallText() {
            return null;
        }

        @Override
        public String getRetryText() {
            return null;
        }

        @Override
        public String getCancelText() {
            return null;
        }
    };

    public static DownloadResources getOptions() {
        return options;
    }

    /**
     * Ignoring null keeps the previous options, so getOptions never returns null; package-private
     * so only this package can swap them.
     */
    static void setOptions(DownloadResources options) {
        if (options != null) {
            OptionsHolder.options = options;
        }
    }

}
