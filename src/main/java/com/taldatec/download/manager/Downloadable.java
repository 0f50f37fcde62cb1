/*
 * Exposes a download item's task status, percent progress, title and record.
 */
package com.taldatec.download.manager;

public interface Downloadable {

    TaskState getStatus();

    void setStatus(TaskState state);

    DownloadRecord getRecord();

    void setProgress(int percent);

    String getTitle();
}
