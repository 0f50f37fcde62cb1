/*
 * Adapts the app's Android resources to the DownloadResources interface used by the download
 * module, supplying the launcher icon id, the primary color and localized notification and toast
 * texts. The Resources object is fetched once in the constructor from the given Context and reused
 * by every getter.
 */
package com.taldatec.download.bridge;

import android.content.Context;
import android.content.res.Resources;

import com.fantasy.fancyu.R;
import com.taldatec.download.DownloadResources;

public class AppResources implements DownloadResources {

    /**
     * Cached at construction, so all texts resolve against the configuration that was current when
     * this object was created.
     */
    private Resources res;
    private Context context;

    public AppResources(Context context) {
        this.context = context;
        this.res = context.getResources();
    }

    @Override
    public int getIconResId() {
        return R.mipmap.ic_launcher;
    }

    @Override
    public String getDownloadPercentText(int percent) {
        // The percent is passed as the format argument of the string resource, so the resource
        // text decides how it is shown.
        return res.getString(R.string.download_percent, percent);
    }

    @Override
    public String getPackageBrokenText(String title) {
        // The title is passed as the format argument of the string resource.
        return res.getString(R.string.toast_package_broken, title);
    }

    @Override
    public int getPrimaryColor() {
        return res.getColor(R.color.colorPrimary);
    }

    @Override
    public String getStorageUnavailableText() {
        return res.getString(R.string.toast_external_storage_is_not_available);
    }

    @Override
    public String getStorageUnavailableFailedText() {
        return res.getString(R.string.toast_external_storage_is_not_available_failed);
    }

    @Override
    public String getSpaceNotEnoughText() {
        return res.getString(R.string.toast_download_space_is_not_enough);
    }

    @Override
    public String getNetworkFailureText() {
        return res.getString(R.string.toast_download_network_failure);
    }

    @Override
    public String getUnknownTitle() {
        return res.getString(R.string.download_unknown_title);
    }

    @Override
    public String getSizeCalculatingText() {
        return res.getString(R.string.download_size_calculating);
    }

    @Override
    public String getDownloadCompleteText() {
        return res.getString(R.string.notification_download_complete);
    }

    @Override
    public String getDownloadFailedText() {
        return res.getString(R.string.notification_download_failed);
    }

    @Override
    public String getNeedWifiForSizeText() {
        return res.getString(R.string.notification_need_wifi_for_size);
    }
}
