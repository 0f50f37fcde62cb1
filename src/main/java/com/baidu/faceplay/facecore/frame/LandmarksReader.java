/*
 * Loads every landmark record of a LandmarkFile into memory at construction and serves them by
 * frame index. A read error leaves the list null, so hasLandmarks reports false and every lookup
 * returns null; an empty path skips loading with the same result.
 */
package com.baidu.faceplay.facecore.frame;

import android.text.TextUtils;

import com.baidu.faceplay.facecore.util2.StepTimer;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Read facial landmarks from file.
 */
public class LandmarksReader {
    private static final String
            TAG = LandmarksReader.class.getSimpleName();
    private List<int[]> landmarksList;
    private String landmarksPath;
    private int faceCount;
    private StepTimer timer;

    public LandmarksReader(String landmarksPath, int faceCount) {
        // A null path is rejected; an empty one is accepted and loads nothing.
        Preconditions.checkNotNull(landmarksPath, "landmarksFile");
        this.landmarksPath = landmarksPath;
        this.faceCount = faceCount;
        this.timer = new StepTimer();
        loadLandmarks();
    }

    private void loadLandmarks() {
        if (!TextUtils.isEmpty(landmarksPath)) {
            timer.start();
            LandmarkFile landmarkFile = new LandmarkFile(new File(landmarksPath), faceCount);
            try {
                List<int[]> landmarksList = new ArrayList<>();
                int[] landmarks;
                while ((landmarks = landmarkFile.readLandmarks()) != null) {
                    landmarksList.add(landmarks);
                }
                // The list is published only after the whole file reads without error, so a
                // partial read is discarded.
                this.landmarksList = landmarksList;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached whether or not reading failed, because the exception is caught above.
            landmarkFile.close();
            timer.logLap(TAG, "initLandmarksOfAll take millis: ");
        }
    }

    public boolean hasLandmarks() {
        return landmarksList != null;
    }

    /**
     * Returns null for an unloaded list, an index outside 0 to size minus 1, or a record whose
     * first value is -1.
     */
    public int[] getLandmarks(int frameIndex) {
        int[] landmarks;
        if (landmarksList == null) {
            landmarks = null;
        } else if (frameIndex < 0 || frameIndex >= landmarksList.size()) {
            landmarks = null;
        } else {
            landmarks = landmarksList.get(frameIndex);
            if (landmarks[0] == -1) { /* A dummy landmarks means it's not detected*/
                Logger.log(TAG, "none face landmarks at frameIndex=" + frameIndex);
                landmarks = null;
            }
        }
        return landmarks;
    }
}
