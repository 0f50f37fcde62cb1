/*
 * Cuts a window around one landmark out of a bitmap and shifts all landmarks into the cropped
 * image's coordinates.
 */
package com.baidu.faceplay.ui.photo.detect;

import android.graphics.Bitmap;

import com.baidu.faceplay.facecore.model.FaceFrame;

public class FaceCropper {

    public static FaceFrame cropFace(Bitmap source, int[] landmarks, int w, int h) {
        // 144 ints hold 72 x,y pairs.
        if (landmarks.length != 144) {
            throw new IllegalArgumentException("illegal argument: the lenght of landmarks is not " + 144);
        }
        if (w <= 0 || h <= 0) {
            throw new IllegalArgumentException("width and height must be > 0, width=" + w + " height=" + h);
        }
        // landmark 57 (x at 114, y at 115) is the crop centre
        int lx = landmarks[114];
        int ly = landmarks[115];
        // The window is centred on the landmark, clamped at 0 and trimmed to the source: lx 100
        // with w 300 gives x 0, and on a 250 px wide source the width becomes 250.
        int x = Math.max(lx - w / 2, 0);
        int y = Math.max(ly - h / 2, 0);
        int width = Math.min(source.getWidth() - x, w);
        int height = Math.min(source.getHeight() - y, h);
        Bitmap bitmap = Bitmap.createBitmap(source, x, y, width, height);
        int[] points = new int[landmarks.length];
        for (int i = 0; i < landmarks.length; i += 2) {
            // Points to the left of or above the crop are clamped to 0.
            int px = Math.max(landmarks[i] - x, 0);
            int py = Math.max(landmarks[i + 1] - y, 0);
            points[i] = px;
            points[i + 1] = py;
        }
        return new FaceFrame(bitmap, points, width);
    }

    public static FaceFrame cropFace(FaceFrame frame) {
        // Square crop twice the face width, so a faceWidth of 120 gives 240 by 240; faceWidth is
        // then set back to the detected face width instead of the crop width.
        int size = frame.faceWidth << 1;
        FaceFrame newFrame = cropFace(frame.bitmap, frame.landmarks, size, size);
        newFrame.faceWidth = frame.faceWidth;
        return newFrame;
    }
}
