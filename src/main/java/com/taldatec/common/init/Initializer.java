/*
 * Schedules InitTasks through a main-thread Handler, either running them on the main thread or
 * handing them to the executor, with an optional delay. Each post method prefixes the task name,
 * attaches itself to the task through logTask and counts ScheduledTasks as pending. A
 * ScheduledTask's run comes back into runScheduled, which skips it when destroyed and re-posts it
 * every 250 ms while paused or before pauseUntil. It then executes the task and lowers the pending
 * count. The default delay is chosen from GlobalConfig.textSize and cached in a static field.
 */
package com.taldatec.common.init;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.taldatec.common.utils.GlobalConfig;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * general purpose task management<br>
 * tasks are {@link InitTask}s, run on the executor or on the main thread handler<br>
 * detail{@link InitTask#run()}
 */
public class Initializer {

    private static boolean debug = GlobalConfig.debug;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     *  actual thread to run task
     */
    private Executor executor;

    /**
     * Number of ScheduledTasks posted but not yet finished: raised in logTask, lowered in
     * runScheduled's finally, and left unchanged when a task is re-posted.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);

    /**
     * Guards the check-and-reset of paused and pauseUntil, so that only one thread clears an
     * expired pause.
     */
    private final Object lock = new Object();
    // pause flag
    private volatile boolean paused = false;
    // pause deadline in uptime millis, 0 means paused until resumed
    private volatile long pauseUntil = 0L;

    private volatile boolean destroyed = false;

    private final String tag;

    /**
     * @param executor actual thread to run task
     */
    public Initializer(Executor executor) {
        if (executor == null) {
            throw new IllegalArgumentException("executor param should not be null!");
        }

        this.executor = executor;
        // createTag runs during construction, so an override such as AppInitializer's runs before
        // any subclass field is set and must not read one.
        this.tag = createTag();
    }

    /**
     * Must run before the task can run, because InitTask.run reads the initializer it sets.
     */
    private void logTask(final InitTask task, String enqueueWay) {

        task.setInitializer(this);

        if (task instanceof ScheduledTask) {
            int resultCount = pendingCount.incrementAndGet();
            if (debug) {
                Log.d(tag, enqueueWay + " " + task.taskName + ", increment count=" + resultCount);
            }
        } else {
            if (debug) {
                Log.d(tag, enqueueWay + " " + task.taskName);
            }
        }
    }

    public String createTag() {
        return getClass().getSimpleName();
    }

    /**
     * post immediate and async task<br>
     */
    public void postAsync(final InitTask task) {
        // mark task name
        task.taskName = "a:" + task.taskName;

        logTask(task, "async");

        // The hand-off to the executor happens on the main thread in a later message, not during
        // this call.
        handler.post(new Runnable() {

            @Override
            public void run() {
                executor.execute(task);
            }
        });
    }

    /**
     * post and async the task, with delay<br>
     *
     */
    public void postAsyncDelayed(final InitTask task, long delayMillis) {
        task.taskName = "ad:" + task.taskName;

        logTask(task, "async delay");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executor.execute(task);
            }
        }, delayMillis);
    }

    /**
     * On the main looper the task is posted itself and reruns on the main thread; otherwise it
     * goes back to the executor, so a task keeps running on the same kind of thread.
     */
    private void repostDelayed(final ScheduledTask task, int delayMillis) {
        if (Looper.myLooper() == handler.getLooper()) {
            if (debug) {
                Log.d(tag, task.taskName + " re-postDelayed to mHandler");
            }
            handler.postDelayed(task, delayMillis);
        } else {
            if (debug) {
                Log.d(tag, task.taskName + " re-postDelayed to mExecutor");
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    executor.execute(task);
                }
            }, delayMillis);
        }
    }

    public void runScheduled(ScheduledTask task) {

        // a re-posted task stays pending, so its count is kept
        boolean decrementCount = true;
        try {
            if (destroyed) {
                if (debug) {
                    Log.d(tag, task.taskName + " not execute really, because of destroyed initializer");
                }
                return;
            }

            // Checked again under the lock, because another thread may have cleared the pause in
            // the meantime.
            if (paused) {
                synchronized (lock) {
                    if (paused) {
                        // pause indefinitely
                        if (pauseUntil <= 0L) {
                            if (debug) {
                                Log.d(tag, task.taskName + " waiting for resume, re-postDelayed");
                            }
                            repostDelayed(task, 250);
                            decrementCount = false;
                            return;
                        }

                        // pause deadline not reached yet
                        if (pauseUntil - SystemClock.uptimeMillis() > 0L) {
                            if (debug) {
                                Log.d(tag, task.taskName + " waiting for timeout, re-postDelayed");
                            }
                            repostDelayed(task, 250);
                            decrementCount = false;
                            return;
                        }

                        if (debug) {
                            Log.d(tag, task.taskName + " waiting timeout");
                        }
                        // reset
                        pauseUntil = 0L;
                        paused = false;
                    }
                }
            }

            // Checked again, because a destroy can happen while a pause is being waited out.
            if (destroyed) {
                if (debug) {
                    Log.d(tag, task.taskName + " not execute really, because of destroyed initializer");
                }
                return;
            }

            long start = 0L;
            if (GlobalConfig.verbose) {
                start = System.currentTimeMillis();
            }

            // Calls execute, not run, because ScheduledTask.run would loop back into this method;
            // if execute throws, the finally block still lowers the count.
            task.execute();

            if (GlobalConfig.verbose) {
                Log.d(createTag(), task.taskName
                        + " onSchedule run, take millis: " + (System.currentTimeMillis() - start));
            }

            if (debug) {
                Log.d(tag, task.taskName + " execute really");
            }
        } finally {
            if (decrementCount) {
                int resultCount = pendingCount.decrementAndGet();
                if (debug) {
                    Log.d(tag, task.taskName + "  decrement count=" + resultCount);
                }
            }
        }
    }


    /**
     * post task with default delay time
     */
    public void post(InitTask task) {
        // Runs on the executor after the default delay; postAsyncDelayed adds the "ad:" prefix.
        postAsyncDelayed(task, getDefaultDelay());
    }

    /**
     * Runs the task on the main thread, because the task itself is posted to the main-looper
     * handler.
     */
    public void postDelayed(final InitTask task, long delay) {
        task.taskName = "pd:" + task.taskName;
        logTask(task, "post delay");

        handler.postDelayed(task, delay);
    }

    /**
     * Shared by all instances; 0 means not computed yet.
     */
    private static long cachedDelay;

    public static int getDelayLevel() {
        return GlobalConfig.textSize;
    }


    public long getDefaultDelay() {
        if (cachedDelay != 0L){
            return cachedDelay;
        }

        // For example, level 13 gives 900 ms and an unlisted level such as 15 also gives 900 ms.
        // Once a value is cached, later changes to textSize are ignored.
        int level = getDelayLevel();
        switch (level){
            case 11:
                cachedDelay = 300;
                break;
            case 12:
                cachedDelay = 500;
                break;
            case 13:
                cachedDelay = 900;
                break;
            case 14:
                cachedDelay = 1600;
                break;
            default:
                cachedDelay = 900;
        }
        return cachedDelay;
    }

    /**
     * post task with default delay time
     */
    public void postDelayedDefault(final InitTask task) {
        postDelayed(task,getDefaultDelay());
    }


    public boolean isDestroyed() {
        return destroyed;
    }
}
