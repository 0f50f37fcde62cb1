/*
 * append adds data to a concurrent queue and requests an APPEND from the Throttle, whose delay
 * runs from 500 to 3000 ms. run drains everything queued so far in one pass, writes it through the
 * file, then tells the Listener that a write happened and, when the file has grown past
 * maxFileSize, that it is over the limit. flush has an effect only while a write is pending,
 * making it happen without waiting.
 */
package com.taldatec.statistic.transport;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.taldatec.statistic.StatAgent;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues data for a {@link StatFile} and writes it in batches,
 * driven by a {@link Throttle} on a shared background thread.
 */
public class ThrottledWriter implements Runnable {
    private static HandlerThread workerThread;

    private Context context;
    private Throttle throttle;
    private StatFile file;
    private Listener listener;

    private static final boolean debugEnabled = StatAgent.isLogEnabled();

    /**
     * Static and reassigned by each constructor, so all writers log with the latest tag.
     */
    private static String tag = "Stat-" + ThrottledWriter.class.getSimpleName();

    private ConcurrentLinkedQueue<Item> queue = new ConcurrentLinkedQueue<>();

    /**
     * In bytes and compared strictly, so a file of exactly 131072 bytes is not over the limit.
     */
    private long maxFileSize = 128 * 1024; // default 128k

    public ThrottledWriter(Context context, String tag, Listener listener) {
        this.context = context;
        ThrottledWriter.tag = "Stat-" + tag;
        this.listener = listener;
        // The worker thread is created once under the class lock; each writer then gets its own
        // Handler and Throttle on that looper.
        synchronized (ThrottledWriter.class) {
            if (workerThread == null) {
                workerThread = new HandlerThread(ThrottledWriter.class.getSimpleName());
                workerThread.start();
            }
        }
        Handler handler = new Handler(workerThread.getLooper());
        throttle = new Throttle("StatisticsThrottle", this, handler, 500, 3000);

    }

    private void overwriteAndCheck(String json) {
        if (file != null) {
            file.writeText(json);
            if (listener != null) {
                listener.onWritten(this);
                // The size check only happens when a listener is set, and onOverLimit fires after
                // onWritten on the worker thread.
                if (isOverLimit()) {
                    listener.onOverLimit(this);
                }
            }
        }
    }

    private void appendAndCheck(String json) {
        if (file != null) {
            file.appendText(json);
            if (listener != null) {
                listener.onWritten(this);
                if (isOverLimit()) {
                    listener.onOverLimit(this);
                }
            }
        }
    }

    private boolean isOverLimit() {
        long fileSize = 0;
        if (file != null) {
            fileSize = file.getSize();
            if (debugEnabled) Log.d(tag, "File size: " + fileSize);
        }

        // Without a file the size counts as 0, so the limit is never reported.
        return fileSize > maxFileSize;
    }


    /**
     * Runs a pending write immediately, if there is one.
     */
    public void flush() {
        if (debugEnabled) Log.d(tag, "flush data");
        // OVERWRITE does nothing if no append is pending, so flushing an idle writer writes
        // nothing.
        throttle.request(Throttle.OVERWRITE);
    }

    /**
     * append write
     */
    public void append(String json) {
        if (debugEnabled) Log.d(tag, "append data");
        queue.add(new Item(Throttle.APPEND, json));
        throttle.request(Throttle.APPEND);
    }

    /**
     * Called periodically by @{@link Throttle} to perform a single write for all
     * queued data.
     * <p>
     * This method is called on a background thread by @{@link Throttle}'s {@link Handler}.
     */
    @Override
    public void run() {
        if (debugEnabled) {
            String name = file != null ? file.getFileName() : null;
            Log.d(tag, "[" + name + "] Throttle operation run.");
        }
        StringBuilder pendingAppend = new StringBuilder();
        Item data;
        // Also takes items added while the loop runs; with no file set, everything drained is
        // discarded.
        while ((data = queue.poll()) != null) {
            if (data.type == Throttle.APPEND) {
                pendingAppend.append((String) data.payload);
            } else if (data.type == Throttle.PUSH_AND_CONTINUE) {
                // Pending appends are written first so the overwrite lands after them in queue
                // order.
                if (pendingAppend.length() > 0) {
                    appendAndCheck(pendingAppend.toString());
                    pendingAppend = new StringBuilder();
                }
                overwriteAndCheck((String) data.payload);
            }
        }

        if (pendingAppend.length() > 0) {
            appendAndCheck(pendingAppend.toString());
        }
    }

    public void setMaxFileSize(int maxFileSizeKb) {
        // The long literal makes the product long; 256 gives 262,144 bytes.
        this.maxFileSize = maxFileSizeKb * 1024L;
    }

    public void setFile(StatFile file) {
        this.file = file;
    }

    public interface Listener {

        /**
         * 写入后文件超过大小上限
         */
        void onOverLimit(ThrottledWriter writer);

        /**
         * 写入完成后
         */
        void onWritten(ThrottledWriter writer);
    }

    static class Item {
        private int type;
        private Object payload;

        public Item(int type, Object payload) {
            this.type = type;
            this.payload = payload;
        }
    }
}
