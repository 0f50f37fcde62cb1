/*
 * Picks a BitmapFactory-style sample size from the raw and desired sizes under a SampleMode. With
 * noUpscale the scale doubles in powers of two; without it, the scale is an integer ratio. For
 * example, raw 4000x3000 and desired 1000x1000 give FIT_INSIDE max(4,3)=4 (1000x750), CROP
 * min(4,3)=3 (1333x1000), and 2 for either mode with noUpscale.
 */
package com.taldatec.common.image;

import android.opengl.GLES10;
import android.util.Size;

/**
 * BitmapSize probe，calculate the {@link BitmapSizer#calculateSampleSize(Size, Size, SampleMode, boolean)}
 */
public final class BitmapSizer {

    // max bitmap size(2048+)
    private static Size maxSize;

    static {
        int maxSz[] = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSz, 0);

        // The GL limit is never taken below 2048.
        int max = Math.max(maxSz[0], 2048);
        maxSize = new Size(max, max);
    }

    public static int calculateSampleSize(Size raw, Size desired, SampleMode mode, boolean noUpscale) {
        int rawWidth = raw.getWidth();
        int rawHeight = raw.getHeight();

        int targetWidth = desired.getWidth();
        int targetHeight = desired.getHeight();


        int scale = 1;
        switch (mode) {
            case FIT_INSIDE:
                if(noUpscale){
                    int halfWidth = rawWidth / 2;
                    int halfHeight = rawHeight / 2;
                    // Doubles while either edge, halved, still exceeds its target; CROP below
                    // stops as soon as one edge no longer does.
                    while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                }else{
                    scale = Math.max(rawWidth / targetWidth, rawHeight / targetHeight);
                }
                break;
            case CROP:
                if(noUpscale){
                    int halfWidth = rawWidth / 2;
                    int halfHeight = rawHeight / 2;
                    while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                }else{
                    scale = Math.min(rawWidth / targetWidth, rawHeight / targetHeight);
                }
                break;
        }

        // A raw size smaller than the target makes the integer divisions 0, so the result is
        // clamped to 1.
        if (scale < 1) {
            scale = 1;
        }

        return scale;
    }
}
