/*
 * Supplies the HttpURLConnection for each URL, letting the engine swap connection creation;
 * DEFAULT casts url.openConnection(), so a non-HTTP URL throws ClassCastException.
 */
package com.taldatec.download2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface ConnectionFactory {
    HttpURLConnection openConnection(URL url) throws IOException;

    static final ConnectionFactory DEFAULT = new ConnectionFactory() {
        @Override
        public HttpURLConnection openConnection(URL url) throws IOException {
            return (HttpURLConnection) url.openConnection();
        }
    };
}
