package com.taldatec.common.init;

/**
 * scheduled task, counted as pending by its {@link Initializer}<br>
 * {@link Initializer#runScheduled(ScheduledTask)}
 */
public abstract class ScheduledTask extends InitTask {
    public ScheduledTask(String taskName) {
        // The S: prefix comes before the a:, ad: or pd: prefix that posting adds, giving for
        // example "ad:S:name".
        super("S:" + taskName);
    }

    /**
     * run task through the initializer, which re-posts it while paused
     */
    @Override
    public void run() {
        // Bypasses InitTask.run so that the pause, destroy and count logic in Initializer applies.
        initializer.runScheduled(this);
    }
}
