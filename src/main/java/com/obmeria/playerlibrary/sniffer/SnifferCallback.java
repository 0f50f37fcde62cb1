/*
 * Receives a sniffer's outcome; result carries the details on failure too.
 */
package com.obmeria.playerlibrary.sniffer;

public interface SnifferCallback<T> {
    void onResult(boolean success, T result);
}
