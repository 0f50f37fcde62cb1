/*
 * Receives scan events: start, each file, progress, finish and cancellation.
 */
package com.baidu.faceplay.ui.photo.scan.core;

import java.io.File;

public interface ScanCallback {
    void onStart();
    void onFileFound(final ScanFileInfo info);
    void onProgress(final File currentDir, final int totalProgressPercent);
    void onFinished();
    void onCancelled();
}
