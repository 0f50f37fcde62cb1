/*
 * Base for sniffers that run their network work on one two-thread pool shared by every instance
 * and hand results back on the main thread. Subclasses submit tasks to executor and report through
 * notifyResult.
 */
package com.obmeria.playerlibrary.sniffer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseSniffer<T> {
    protected static volatile ExecutorService executor = null;
    protected SnifferCallback<T> callback;
    protected Handler mainHandler;

    public BaseSniffer() {
        initThreadPool();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private static void initThreadPool() {
        // Double-checked with a volatile field so that concurrent constructors create only one
        // pool.
        if (executor == null) {
            synchronized (BaseSniffer.class) {
                if (executor == null) {
                    executor = Executors.newFixedThreadPool(2);
                }
            }
        }
    }

    public abstract void cancel();

    public void setCallback(SnifferCallback<T> callback) {
        this.callback = callback;
    }

    protected void notifyResult(final boolean success, final T value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callback is read when the post runs, so clearing it after a result is queued
                // still drops that result.
                if (callback != null) {
                    callback.onResult(success, value);
                }
            }
        });
    }
}
