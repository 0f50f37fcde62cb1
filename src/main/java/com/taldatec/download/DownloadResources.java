package com.taldatec.download;

/**
 * Icons, colour and texts the download module shows, supplied by the host app
 * (bridge/AppResources) or by the OptionsHolder defaults. Each implementer overrides its own set;
 * the rest answer 0 or null.
 */
public interface DownloadResources {

    int getIconResId();

    default int getLargeIconResId() {
        return 0;
    }

    default int getPrimaryColor() {
        return 0;
    }

    default String getString(int resId) {
        return null;
    }

    default String getString(String key) {
        return null;
    }

    default String getTitle() {
        return null;
    }

    default String getDescription() {
        return null;
    }

    default String getDownloadingText() {
        return null;
    }

    default String getPausedText() {
        return null;
    }

    default String getFailedText() {
        return null;
    }

    default String getCompletedText() {
        return null;
    }

    default String getInstallText() {
        return null;
    }

    default String getRetryText() {
        return null;
    }

    default String getCancelText() {
        return null;
    }

    default String getDownloadPercentText(int percent) {
        return null;
    }

    /**
     * The toast shown when a finished file fails its md5 check.
     */
    default String getPackageBrokenText(String title) {
        return null;
    }

    default String getStorageUnavailableText() {
        return null;
    }

    default String getStorageUnavailableFailedText() {
        return null;
    }

    default String getSpaceNotEnoughText() {
        return null;
    }

    default String getNetworkFailureText() {
        return null;
    }

    default String getUnknownTitle() {
        return null;
    }

    default String getSizeCalculatingText() {
        return null;
    }

    default String getDownloadCompleteText() {
        return null;
    }

    default String getDownloadFailedText() {
        return null;
    }

    default String getNeedWifiForSizeText() {
        return null;
    }
}
