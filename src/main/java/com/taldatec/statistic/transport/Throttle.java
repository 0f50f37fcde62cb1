/*
 * Coalesces repeated requests into single runs of a callback on a given Handler. An APPEND
 * schedules one timer task if none is pending, with a delay that grows while requests keep
 * arriving; OVERWRITE and PUSH_AND_CONTINUE cancel the pending task and post at once. Timer tasks
 * never call the callback directly: they post to the Handler, and the posted runnable clears the
 * pending task and skips the callback if that task was cancelled.
 */
package com.taldatec.statistic.transport;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

    public class Throttle {
        public static final int APPEND = 1;
        public static final int OVERWRITE = 2;
        public static final int PUSH_AND_CONTINUE = 0; // 取消挂起的任务并立即执行

        private volatile PendingTask pendingTask;

        private long lastTick;

        /**
         * One Timer thread shared by every Throttle made with the public constructor.
         */
        private static Timer sharedTimer = new Timer();

        private final int minDelay;

        private final int maxDelay;

        private int currentDelay;

        private final String name;

        private final Runnable callback;

        private final Timer timer;

        private final Handler handler;

        public Throttle(String name, Runnable callback, Handler handler, int minDelayMillis, int maxDelayMillis) {
            this(name, callback, handler, minDelayMillis, maxDelayMillis, sharedTimer);
        }

        Throttle(String name, Runnable callback, Handler handler, int minDelayMillis, int maxDelayMillis, Timer timer) {
            if (maxDelayMillis < minDelayMillis) throw new IllegalArgumentException();
            this.name = name;
            this.callback = callback;
            this.timer = timer;
            this.handler = handler;
            this.minDelay = minDelayMillis;
            this.maxDelay = maxDelayMillis;
            this.currentDelay = minDelay;
        }

        private boolean hasPending() {
            return pendingTask != null;
        }

        void updateDelay() {
            long now = System.currentTimeMillis();
            long delta = now - lastTick;
            // With min 500 and max 3000, APPENDs 200 ms apart give 500, 1000, 2000, then 3000
            // (4000 capped); a gap over 500 ms resets to 500.
            if (delta <= 500) {
                currentDelay *= 2;
                if (currentDelay >= maxDelay) currentDelay = maxDelay;
            } else {
                currentDelay = minDelay;
            }
            lastTick = now;
        }

        /**
         * Request the action to be called.
         */
        public synchronized void request(int type) {
            if (type == APPEND) {
                updateDelay();
                if (!hasPending()) {
                    pendingTask = new PendingTask();
                    // Only the first APPEND after an idle period schedules a task; later ones only
                    // adjust currentDelay until it fires.
                    timer.schedule(pendingTask, currentDelay < 0 ? 0 : currentDelay);
                }
            } else if (type == OVERWRITE) {
                // cancel pending async task and execute immediately
                if (pendingTask != null) {
                    pendingTask.cancel();
                    pendingTask = new PendingTask();
                    // run only posts to the Handler, so the callback still runs on the Handler's
                    // thread, not the caller's.
                    pendingTask.run();
                }
            } else if (type == PUSH_AND_CONTINUE) {
                if (pendingTask != null) {
                    pendingTask.cancel();
                }
                pendingTask = new PendingTask();
                pendingTask.run();
            }
        }

        private class PendingTask extends TimerTask {

            private volatile boolean cancelled;

            @Override
            public boolean cancel() {
                cancelled = true;
                return super.cancel();
            }

            @Override
            public void run() {
                handler.post(new PostRunnable());
            }

            private class PostRunnable implements Runnable {

                @Override
                public void run() {
                    pendingTask = null;
                    // Cancellation can come after the timer already posted this runnable; the flag
                    // keeps the callback from running then.
                    if (!cancelled) {
                        callback.run();
                    }
                }

            }
        }
    }
