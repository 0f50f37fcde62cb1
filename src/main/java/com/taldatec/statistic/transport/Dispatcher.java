/*
 * Keeps a listener list and delivers flush and tick notifications to it on the main thread,
 * whichever thread calls notify. getInstance lazily creates one shared instance, and the list is
 * guarded by its own monitor so registration from any thread is serialized with delivery.
 */
package com.taldatec.statistic.transport;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * 事件分发器，在主线程通知监听者
 */
public class Dispatcher {

    private static Dispatcher instance;

    private final ArrayList<Listener> listeners = new ArrayList<>();

    private Handler handler;

    public static synchronized Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    public Dispatcher() {
        handler = new Handler(Looper.getMainLooper());
    }

    public void addListener(Listener listener) {
        synchronized (listeners) {
            // Null and already-registered listeners, compared by equals, are ignored, so adding
            // twice still yields one callback per notification.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void notifyTick(final long timeTick) {
        // Posting means listeners run later, after notifyTick returns, and on the main looper even
        // when called from the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (Listener l : listeners) {
                        l.onTick(timeTick);
                    }
                }
            }
        });
    }

    public void notifyFlush() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (Listener l : listeners) {
                        l.onFlush();
                    }
                }
            }
        });
    }

    public interface Listener {

        void onFlush();

        void onTick(long timeTick);
    }

}
