/*
 * Collects Releasable objects and releases them all at once, newest first, when release is called.
 * After that, registrations are dropped silently until reopen clears the released flag, and the
 * list is rebuilt lazily on the next add.
 */
package com.taldatec.common.lifecycle;

import com.taldatec.common.utils.GlobalConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * @see ReleaseRegistrar
 */
public class TaskCollector implements ReleaseRegistrar, Releasable {
    private List<Releasable> releasables;

    private volatile boolean released;

    private void addReleasable(Releasable releasable) {
        if (null != releasable) {
            synchronized (this) {
                if (!released) {
                    if (releasables == null) {
                        releasables = new ArrayList<Releasable>();
                    }
                    // Duplicates are detected with equals, so an object registered twice is still
                    // released only once.
                    if (!releasables.contains(releasable)) {
                        releasables.add(releasable);
                    }
                }
            }
        }
    }

    @Override
    public void release() {
        synchronized (this) {
            if (!released && releasables != null) {
                // Walking backwards releases the newest registration first, and an exception from
                // one item is printed without stopping the rest.
                for (int i = releasables.size() - 1; i >= 0; i--) {
                    Releasable r = releasables.get(i);
                    try {
                        r.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                releasables.clear();
                releasables = null;
                released = true;
            }
        }
    }

    @Override
    public void register(Object releasable) {
        if (releasable instanceof Releasable) {
            addReleasable((Releasable)releasable);
        }
        else if (GlobalConfig.debug) {
            // Outside debug builds, a non-Releasable argument, null included, is ignored without
            // error.
            throw new IllegalArgumentException("error, "+releasable+" should implement Releasable");
        }
    }

    public void reopen() {
        synchronized (this) {
            released = false;
        }
    }
}
