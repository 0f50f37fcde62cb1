/*
 * Runs a repeating tick on its own HandlerThread, calling the listener's onTick about every
 * intervalMs, and can post work to the main thread. The constructor starts the thread, so each
 * FrameLoop owns a live thread until release. start begins a self-rescheduling MSG_TICK chain that
 * subtracts each tick's own cost from the next delay. stop clears the flag and the pending
 * message, and release also quits the thread.
 */
package com.baidu.faceplay.facecore.util2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.taldatec.common.utils.Preconditions;

/**
 *
 * 创建Handler与Looper，在线程中定时执行逻辑处理任务
 */
public class FrameLoop {

    /**
     * Written on the caller's thread and read on the tick thread, hence volatile; it is checked
     * again after onTick, so a stop during a tick ends the chain.
     */
    private volatile boolean running;
    private FrameLoopListener listener;
    private HandlerThread thread;
    private Handler mainHandler;
    private Handler tickHandler;
    private int intervalMs = 50; // default Tick rate is 20 (frame/s)

    public FrameLoop(FrameLoopListener listener) {
        this.listener = listener;
        // 在这里创建HandlerThread,用这个HandlerThread的Looper创建Handler
        thread = new HandlerThread("FaceCore-Tick");
        thread.start();
        tickHandler = new TickHandler(thread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 把一个逻辑任务发送到线程中去处理
     */
    public void postTick() {
        // Runs a single onTick on the tick thread, whether or not the loop is running.
        tickHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTick(FrameLoop.this);
                }
            }
        });
    }

    /**
     * 设置发送逻辑处理消息的频率，使用handler延时
     */
    public void setTickRate(int tickRate) {
        Preconditions.checkArgument(tickRate > 0, "Tick rate must be greater than 0!");
        // Integer division, so 30 gives 33 ms; rates above 1000 give 0 and ticks then follow back
        // to back.
        intervalMs = 1000 / tickRate;
    }

    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void start() {
        running = true;
        // Dropping any pending tick first keeps a single chain when start is called twice.
        tickHandler.removeMessages(TickHandler.MSG_TICK);
        tickHandler.sendEmptyMessage(TickHandler.MSG_TICK);
    }

    public void stop() {
        running = false;
        tickHandler.removeMessages(TickHandler.MSG_TICK);
    }

    /**
     * Stop and release resources.
     */
    public void release() {
        stop();
        thread.quit();
    }

    /**
     * 逻辑处理线程
     */
    private class TickHandler extends Handler {

        public static final int MSG_TICK = 1000;

        public TickHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TICK:
                    if (running) {
                        long startTime = SystemClock.elapsedRealtime();
                        // Handle tick event
                        if (listener != null) {
                            listener.onTick(FrameLoop.this);
                        }

                        long cost = SystemClock.elapsedRealtime() - startTime;
                        // Keeps the period near intervalMs: with 50 ms and a 20 ms tick, the next
                        // tick comes after 30 ms; a tick of 50 ms or more schedules the next one
                        // at once.
                        if (cost >= intervalMs) {
                            // Handle next frame
                            if (running) {
                                sendEmptyMessage(MSG_TICK);
                            }
                        } else {
                            // Handle next frame (delayed)
                            if (running) {
                                sendEmptyMessageDelayed(MSG_TICK, intervalMs - cost);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public interface FrameLoopListener {
        void onTick(FrameLoop loop);
    }

}
