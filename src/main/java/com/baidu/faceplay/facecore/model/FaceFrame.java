/*
 * Holds a frame Bitmap with optional face landmarks and face width; isValid treats null landmarks
 * or a zero width as absent.
 */
package com.baidu.faceplay.facecore.model;

import android.graphics.Bitmap;

import com.taldatec.common.utils.Preconditions;

public class FaceFrame {
    public Bitmap bitmap;
    public int[] landmarks;
    public int faceWidth;

    /**
     * Leaves landmarks null and faceWidth 0, so isValid is false until both public fields are set.
     */
    public FaceFrame(Bitmap bitmap) {
        Preconditions.checkNotNull(bitmap, "Bitmap");
        this.bitmap = bitmap;
    }

    public FaceFrame(Bitmap bitmap, int[] landmarks, int faceWidth) {
        Preconditions.checkNotNull(bitmap, "Bitmap");
        Preconditions.checkNotNull(landmarks, "landmarks");
        Preconditions.checkNotNull(faceWidth, "faceWidth");
        this.bitmap = bitmap;
        this.landmarks = landmarks;
        this.faceWidth = faceWidth;
    }

    public boolean isValid() {
        if (landmarks == null || faceWidth == 0) {
            return false;
        }
        return true;
    }
}
