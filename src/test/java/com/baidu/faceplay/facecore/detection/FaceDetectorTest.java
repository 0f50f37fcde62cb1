/*
 * With the licence check refused, detection on a 64x64 gray bitmap and tracking on a blank pixel
 * array both give null, and the detector reports itself unauthenticated.
 */
package com.baidu.faceplay.facecore.detection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The face SDK stand-in refuses the licence check, so detection and tracking stop there.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectorTest {

    @Test
    public void licenceRefusalGivesNoFace() {
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        assertNull(FaceDetector.detectFace(photo, 150));
        assertFalse(FaceDetector.isAuthenticated());

        FaceDetector detector = new FaceDetector(RuntimeEnvironment.getApplication());
        // The int array holds one entry per pixel, 64 by 64.
        assertNull(detector.track(new int[64 * 64], 64, 64));
    }
}
