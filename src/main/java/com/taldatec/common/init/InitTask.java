/*
 * Runnable base for work run by an Initializer: run skips execute once that Initializer is
 * destroyed, times execute when verbose logging is on and logs with the Initializer's tag. The
 * initializer field must be set before run, and each post method of Initializer does this through
 * logTask.
 */
package com.taldatec.common.init;

import android.util.Log;

import com.taldatec.common.utils.GlobalConfig;

/** init task run by an {@link Initializer} */
public abstract class InitTask implements Runnable {

    // task named for log & other usage
    protected String taskName = "";

    protected Initializer initializer;

    /**
     * @param taskName task named
     */
    public InitTask(String taskName) {
        // A null name becomes "" so that the prefixes the Initializer adds and the log lines never
        // contain "null".
        this.taskName = taskName;
        if (taskName == null) {
            this.taskName = "";
        }
    }

    public void setInitializer(Initializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void run() {

        // Throws if the task is run before any Initializer has attached itself.
        if (initializer.isDestroyed()) {
            if (GlobalConfig.debug) {
                Log.d(initializer.createTag(), taskName + " not execute really, because of destroyed initializer");
            }
        } else {

            long start = 0L;
            if (GlobalConfig.verbose) {
                start = System.currentTimeMillis();
            }

            execute();

            if (GlobalConfig.verbose) {
                Log.d(initializer.createTag(), taskName
                        + " init run, take millis: " + (System.currentTimeMillis() - start));
            }

            if (GlobalConfig.debug) {
                Log.d(initializer.createTag(), taskName + " execute really.");
            }
        }
    }

    /**
     * really execute the task
     */
    public abstract void execute();


}
