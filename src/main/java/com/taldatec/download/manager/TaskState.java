package com.taldatec.download.manager;

/**
 * Indicate the task's internal download state
 */
public enum TaskState {
    /**
     * task not downloaded
     */
    UNDOWNLOAD(1),

    /**
     * task waiting for start
     */
    STARTUP(1 << 1),

    /**
     * task waiting
     */
    WAITING(1 << 2),

    /**
     * task is downloading
     */
    DOWNLOADING(1 << 3),
    /**
     * task download paused
     */
    PAUSED(1 << 4),

    /**
     * task resumed
     */
    RESUME(1 << 5),

    /**
     * task download finished
     */
    FINISH(1 << 6),

    /**
     * task download failed
     */
    FAILED(1 << 7),

    /**
     * task is deleted
     */
    DELETE(1 << 8),

    /**
     * task is checking file state
     */
    CHECKING(1 << 9);

    /**
     * Each state has a distinct single-bit value from 1 to 512, so several states can be OR-ed
     * into a mask and tested with &.
     */
    public final int flag;

    private TaskState(int flag) {
        this.flag = flag;
    }
}
