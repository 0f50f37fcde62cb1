/*
 * Acts like a barrier: enter adds a party, and exit removes one and blocks the caller until
 * another exit brings the count to zero. At zero the idle listener runs and all waiters are woken.
 * close and reset also wake waiters, and after close every exit returns at once.
 */
package com.baidu.faceplay.facecore.recorder;

public class CountingLock {

    private volatile boolean closed;
    private OnIdleListener onIdleListener;
    private final Object lock = new Object();

    private volatile int count;

    public interface OnIdleListener {
        void onIdle();
    }

    public void close() {
        closed = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void setListener(OnIdleListener listener) {
        onIdleListener = listener;
    }

    public void reset() {
        synchronized (lock) {
            lock.notifyAll();
            count = 0;
        }
    }

    public void enter() {
        synchronized(lock) {
            count++;
        }
    }

    /**
     * Example: two parties enter, so the count is 2. The first exit drops it to 1 and waits; the
     * second drops it to 0, calls onIdle and releases the first. A count below zero throws
     * IllegalStateException.
     */
    public void exit() {
        synchronized(lock) {
            if(closed) {
                return;
            }
            count--;
            if(count < 0) {
                throw new IllegalStateException("enterCount should not be" + count);
            } else if (count == 0) {
                if(onIdleListener != null) {
                    onIdleListener.onIdle();
                }
                lock.notifyAll();
            } else {
                try {
                    // An interrupt is printed and the call returns as if it had been released.
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
