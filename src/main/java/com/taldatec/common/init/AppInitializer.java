package com.taldatec.common.init;

import com.taldatec.common.task.SerialAsyncTask;

/**
 * App level initializer.
 * <p>Hands the tasks to a shared {@link Initializer}.
 */
public class AppInitializer {

    /**
     * One shared instance for the whole app, running on the common task executor.
     */
    private static Initializer initializer = new Initializer(SerialAsyncTask.THREAD_POOL_EXECUTOR) {

        @Override
        public String createTag() {
            return "AppInitializer";
        }
    };

    /**
     * async task
     */
    public static void runAsync(InitTask task) {
        // The task runs on the executor once the main looper handles the posted message.
        initializer.postAsync(task);
    }

    /**
     * run task on the executor after the default delay
     */
    public static void runPosted(InitTask task) {
        // Uses the executor after the delay that Initializer.getDefaultDelay gives.
        initializer.post(task);
    }

    /**
     * run task on the main thread after the default delay
     */
    public static void runPostedDelayed(InitTask task){
        // Unlike runPosted, the task runs on the main looper thread itself.
        initializer.postDelayedDefault(task);
    }
}
