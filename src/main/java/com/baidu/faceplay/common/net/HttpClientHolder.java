package com.baidu.faceplay.common.net;

import a.v;

public class HttpClientHolder {
    private static volatile v client;

    /**
     * The whole method is synchronized, so only one client is ever created.
     */
    public synchronized static v getClient() {
        if (client == null) {
            client = new v.a_2().a();
        }
        return client;
    }
}
