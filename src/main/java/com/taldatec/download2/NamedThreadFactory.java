/*
 * Names pool threads prefix-N-thread-M, where N comes from a counter shared by every factory and M
 * counts threads within one factory. Every thread is made non-daemon with normal priority and
 * joins the security manager's group, or else the creating thread's group.
 */
package com.taldatec.download2;

import android.text.TextUtils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private static final AtomicInteger poolNumber = new AtomicInteger(1);
    private final ThreadGroup group;
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    NamedThreadFactory(String preName) {

        SecurityManager s = System.getSecurityManager();
        group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
        // With a fresh counter, HttpEngine's constructor makes NetworkPool-1-thread-1 first and
        // then NetworkPool-HP-2-thread-1; an empty or null name gives pool-N-thread-M.
        namePrefix = (TextUtils.isEmpty(preName)? "pool-" : (preName +"-"))
                + poolNumber.getAndIncrement() +
                "-thread-";
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(group, r,
                namePrefix + threadNumber.getAndIncrement(),
                0);
        if (t.isDaemon())
            t.setDaemon(false);
        if (t.getPriority() != Thread.NORM_PRIORITY)
            t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
