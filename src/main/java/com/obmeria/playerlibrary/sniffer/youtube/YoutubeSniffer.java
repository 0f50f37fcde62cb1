/*
 * Resolves a video link in one step by asking the remote VIDEO_URL service and parsing the format
 * list it returns. startSniffing copies the request into a fresh result, then submits a task for
 * the service with the original link Base64-encoded as the url query parameter. The reply comes
 * back through onSuccess into parseFormats. Every outcome is posted to the callback through
 * notifySuccess or notifyError.
 */
package com.obmeria.playerlibrary.sniffer.youtube;

import android.text.TextUtils;
import android.util.Base64;

import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.Preconditions;
import com.obmeria.playerlibrary.sniffer.BaseSniffer;
import com.obmeria.playerlibrary.sniffer.SniffTask;
import com.obmeria.playerlibrary.sniffer.SnifferListener;
import com.obmeria.playerlibrary.sniffer.SniffingInfo;
import com.obmeria.playerlibrary.sniffer.UrlConstants;
import com.obmeria.playerlibrary.sniffer.VideoFormat;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeSniffer extends BaseSniffer<YoutubeSniffingInfo> implements SnifferListener {
    private YoutubeSniffingInfo info;
    private SniffTask task;

    private void notifySuccess(int step) {
        Logger.d("Sniffer", "notifySuccess step=" + step);
        info.step = step;
        info.success = true;
        notifyResult(true, info);
    }

    private void notifyError(int step, int errorType, String message) {
        Logger.e("Sniffer", "notifyError: " + message + " step=" + step + " errorType=" + errorType);
        info.step = step;
        info.success = false;
        info.errorType = errorType;
        info.errorMessage = message;
        notifyResult(false, info);
    }

    /**
     * A missing "formats" key throws JSONException, reported as an error like a bad entry.
     * Formats parsed before a bad entry stay in the list. Success is reported only when every
     * entry parsed.
     */
    private void parseFormats(String msg) {
        try {
            JSONArray formats = new JSONObject(msg).getJSONArray("formats");
            for (int i = 0; i < formats.length(); i++) {
                VideoFormat match = new VideoFormat();
                JSONObject fobj = formats.getJSONObject(i);
                match.url = fobj.getString("url");
                match.extension = fobj.getString("ext");
                match.label = fobj.getString("format");
                info.formats.add(match);
            }
            notifySuccess(1);
        } catch (JSONException e) {
            e.printStackTrace();
            notifyError(1, 5, e.getMessage());
        }
    }

    @Override
    public void cancel() {
        setCallback(null);
        cancelTask();
    }

    /**
     * An empty link fails at once as error type 1 at step 1 and is still delivered through the
     * main-thread post.
     */
    public void startSniffing(SniffingInfo sniffingInfo) {
        Preconditions.checkNotNull(sniffingInfo, "SniffingInfo");
        info = new YoutubeSniffingInfo();
        info.copyFrom(sniffingInfo);
        if (TextUtils.isEmpty(sniffingInfo.url)) {
            notifyError(1, 1, "Process url failed!");
            return;
        } else {
            // copyFrom shares the caller's queryParams map, so assigning a new map below keeps
            // this request from writing into the caller's map.
            SniffingInfo sniffingInfoVideo = new SniffingInfo();
            sniffingInfoVideo.copyFrom(sniffingInfo);
            //request video urls step1

            sniffingInfoVideo.url = UrlConstants.VIDEO_URL;
            sniffingInfoVideo.step = 1;
            sniffingInfoVideo.queryParams = new HashMap<>();
            // URL_SAFE uses - and _ instead of + and / so that the encoded link fits in a query
            // string.
            sniffingInfoVideo.queryParams.put("url", Base64.encodeToString(sniffingInfo.url.getBytes(), Base64.URL_SAFE));
            task = new SniffTask(sniffingInfoVideo, this);
            executor.submit(task);
        }
    }

    @Override
    public void onSuccess(SniffingInfo info, String msg) {
        // Only one request is ever submitted, so the step is not checked.
        parseFormats(msg);
    }

    @Override
    public void onError(SniffingInfo info, int errorType, String message) {
        notifyError(info.step, errorType, message);
    }

    /**
     * Does nothing before a task is submitted, including when the link was empty.
     */
    public void cancelTask() {
        if (task != null) {
            task.cancel();
        }

    }
}
