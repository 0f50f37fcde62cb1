/*
 * Lazily creates one OkHttpClient with default builder settings under the class lock and returns
 * it to every caller.
 */
package com.baidu.faceplay.common.net;

import okhttp3.OkHttpClient;

public class HttpClientHolder {
    private static volatile OkHttpClient client;

    public synchronized static OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder().build();
        }
        return client;
    }
}
