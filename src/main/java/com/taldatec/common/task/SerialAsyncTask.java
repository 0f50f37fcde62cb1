/*
 * Runs doInBackground on a worker thread and delivers its result on the main looper.
 * executeOnExecutor moves the task from PENDING to RUNNING, calls onPreExecute on the caller's
 * thread, and submits mFuture. The worker runs the background step and posts the result through a
 * lazily created main-thread handler, whose finish call picks onPostExecute or onCancelled and
 * marks the task FINISHED. By default, tasks pass through a process-wide serial executor that
 * feeds a shared pool one task at a time, and each instance can be executed only once.
 */
package com.taldatec.common.task;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>带有串行Executor的AsyncTask
 */
public abstract class SerialAsyncTask<Params, Progress, Result>{
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors the pool keeps 5 core threads and can grow to 9, but only after the
     * 128-slot queue is full, because ThreadPoolExecutor adds non-core threads only when its queue
     * refuses an offer.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "SAsyncTask #" + counter.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS,
            sPoolWorkQueue, sThreadFactory);

    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    /**
     * An {@link Executor} that executes tasks one at a time in serial
     * order.  This serialization is global to a particular process.
     */
    private static volatile Executor sDefaultExecutor = SERIAL_EXECUTOR;

    private static InternalHandler sHandler;

    private volatile Status mStatus = Status.PENDING;

    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

    /**
     * executeOnExecutor fills params before submitting the future. Setting mTaskInvoked first
     * tells finishTask that call() will post the result itself, so the result is not posted twice.
     */
    private final WorkerCallable<Params, Result> mWorker =
            new WorkerCallable<Params, Result>() {
                public Result call() {
                    mTaskInvoked.set(true);
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    Result result = doInBackground(params);
                    Binder.flushPendingCommands();
                    return postResult(result);
                }
            };

    /**
     * done() posts a result only when call() never ran, for example when the future was cancelled
     * before starting; in that case get() throws CancellationException and null is posted. An
     * exception from doInBackground is rethrown, wrapped, on the worker thread.
     */
    private final FutureTask<Result> mFuture = new FutureTask<Result>(mWorker) {
        @Override
        protected void done() {
            try {
                finishTask(get());
            } catch (InterruptedException e) {
                Log.w("SAsyncTask", e);
            } catch (ExecutionException e) {
                throw new RuntimeException("An error occurred while executing doInBackground()",
                        e.getCause());
            } catch (CancellationException e) {
                finishTask(null);
            }
        }
    };

    private void finishTask(Result result) {
        if (!mTaskInvoked.get()) {
            postResult(result);
        }
    }

    /**
     * Each command is wrapped so that, when it returns or throws, the next queued one is handed to
     * THREAD_POOL_EXECUTOR. active is non-null while a command is in flight, and execute uses it
     * to decide whether to start the chain. For example, submitting A and then B starts A at once,
     * parks B, and B starts from A's finally block.
     */
    private static class SerialExecutor implements Executor{
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;

        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }

        public synchronized void execute(final Runnable command) {
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }
    }

    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    private static class TaskResult<Data> {
        final SerialAsyncTask task;
        final Data[] data;

        TaskResult(SerialAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    private static class InternalHandler extends Handler {
        @SuppressWarnings("unchecked")
        public InternalHandler() {
            // Bound to the main looper whatever thread first creates it, so finish always runs on
            // the main thread.
            super(Looper.getMainLooper());
        }

        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            TaskResult result = (TaskResult) msg.obj;
            switch (msg.what) {
                case 1: // 结果
                    result.task.finish(result.data[0]);
                    break;
                case 2: // 进度
                    result.task.onProgressUpdate(result.data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Indicates the current status of the task. Each status will be set only once
     * during the lifetime of a task.
     */
    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    private static Handler getMainHandler() {
        // The handler is created under the class lock so that concurrent first calls share one
        // instance.
        synchronized (SerialAsyncTask.class) {
            if (sHandler == null) {
                sHandler = new InternalHandler();
            }
            return sHandler;
        }
    }

    private Result postResult(Result result) {
        Message message = getMainHandler()
                .obtainMessage(1, new TaskResult<Result>(this,
                        result));
        message.sendToTarget();
        // The result is returned unchanged so that call() can make it the future's value while the
        // main thread receives it through the message.
        return result;
    }

    protected void onPreExecute() {

    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {

    }

    protected void onPostExecute(Result result) {

    }

    protected void onCancelled() {

    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    /**
     * 在指定的Executor上执行AsyncTask
     */
    public final SerialAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // Status only moves forward, so a second execute fails whether the first run is still
        // going or already done.
        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        // Status is set before onPreExecute and before submission, so a second call made during
        // onPreExecute already fails.
        mStatus = Status.RUNNING;

        onPreExecute();

        mWorker.params = params;
        exec.execute(mFuture);

        return this;
    }

    /**
     * 执行AsyncTask
     */
    public final SerialAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(sDefaultExecutor, params);
    }

    private void finish(Result result) {
        // Runs on the main thread, and FINISHED is set only after the chosen callback returns.
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        mStatus = Status.FINISHED;
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }
}
