/*
 * One sniffing request, run on the sniffers' pool: a GET of info.url with info.queryParams added,
 * sent with info.userAgent and info.extraHeaders. The body goes to listener.onSuccess with the
 * response's Set-Cookie values in info.cookies; a failed request goes to listener.onError with
 * type 3 (no answer) or 4 (HTTP error status). A cancelled task reports nothing.
 */
package com.obmeria.playerlibrary.sniffer;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SniffTask implements Runnable {
    private static final OkHttpClient client = new OkHttpClient();

    private final SniffingInfo info;
    private final SnifferListener listener;
    private volatile boolean cancelled;
    private volatile Call call;

    public SniffTask(SniffingInfo info, SnifferListener listener) {
        this.info = info;
        this.listener = listener;
    }

    @Override
    public void run() {
        HttpUrl parsed = HttpUrl.parse(info.url);
        if (parsed == null) {
            listener.onError(info, 1, "Bad url: " + info.url);
            return;
        }
        HttpUrl.Builder url = parsed.newBuilder();
        if (info.queryParams != null) {
            for (Map.Entry<String, String> param : info.queryParams.entrySet()) {
                url.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(url.build());
        if (info.userAgent != null) {
            request.header("User-Agent", info.userAgent);
        }
        if (info.extraHeaders != null) {
            for (Map.Entry<String, String> header : info.extraHeaders.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        if (cancelled) {
            return;
        }
        call = client.newCall(request.build());
        try (Response response = call.execute()) {
            String body = response.body() != null ? response.body().string() : "";
            if (cancelled) {
                return;
            }
            if (!response.isSuccessful()) {
                listener.onError(info, 4, "HTTP " + response.code());
                return;
            }
            info.cookies = response.headers("Set-Cookie");
            listener.onSuccess(info, body);
        } catch (IOException e) {
            if (!cancelled) {
                listener.onError(info, 3, e.getMessage());
            }
        }
    }

    public void cancel() {
        cancelled = true;
        Call running = call;
        if (running != null) {
            running.cancel();
        }
    }
}
