/*
 * Contract for a recording that exposes its output file and reports start, stop and error to a
 * listener.
 */
package com.baidu.faceplay.facecore.recorder2;

import java.io.File;

/**
 * @see VideoRecorder
 *
 */
public interface RecordSession {

    File getOutputFile();

    interface RecordListener {
        void onStarted(RecordSession session);
        void onStopped(RecordSession session);
        void onError(RecordSession session);
    }

}
