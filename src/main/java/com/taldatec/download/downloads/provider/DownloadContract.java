package com.taldatec.download.downloads.provider;

import android.net.Uri;

/**
 * Contract of the downloads provider: its URIs, the columns of its table and the status codes of a
 * row (the DownloadProvider codes that DownloadBase and DownloadRequest translate).
 */
public final class DownloadContract {

    /**
     * The provider's authority, the same as DownloadConfig.downloadsPackage and the manifest entry.
     */
    public static final String AUTHORITY = "com.fantasy.fancyu.downloads";

    private DownloadContract() {
    }

    public static final class Downloads {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_downloads");
        public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/all_downloads");

        public static final String TABLE_NAME = "downloads";

        // columns written by DownloadRequest.Builder and read by DownloadBase / DownloadRequest
        public static final String _ID = "_id";
        public static final String COLUMN_URI = "uri";
        public static final String COLUMN_DATA = "_data";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_CONTROL = "control";
        public static final String COLUMN_TOTAL_BYTES = "total_bytes";
        public static final String COLUMN_CURRENT_BYTES = "current_bytes";
        public static final String COLUMN_LAST_MODIFICATION = "lastmod";
        public static final String COLUMN_DELETED = "deleted";
        public static final String COLUMN_SOURCE_KEY = "sourcekey";
        public static final String COLUMN_DESTINATION_PATH = "destpath";
        public static final String COLUMN_DESTINATION_FILE_NAME = "destfilename";

        public static final int CONTROL_RUN = 0;
        public static final int CONTROL_PAUSED = 1;

        public static final int STATUS_PENDING = 190;
        public static final int STATUS_RUNNING = 192;
        public static final int STATUS_PAUSED_BY_APP = 193;
        public static final int STATUS_SUCCESS = 200;
        public static final int STATUS_HTTP_DATA_ERROR = 495;
        public static final int STATUS_FILE_ERROR = 492;
        public static final int STATUS_CANCELED = 490;

        private Downloads() {
        }

        /**
         * 400 to 599 are failures, as in DownloadProvider.
         */
        public static boolean isStatusError(int status) {
            return status >= 400 && status < 600;
        }
    }
}
