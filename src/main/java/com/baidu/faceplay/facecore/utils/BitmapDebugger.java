package com.baidu.faceplay.facecore.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.taldatec.common.log.Logger;

/**
 * Debug helpers for frames: logs a frame with a label and marks landmarks on a bitmap.
 */
public class BitmapDebugger {
    private static final String TAG = "BitmapDebugger";

    /**
     * Logs the label with the bitmap's size (a debug log only).
     */
    public static void dump(String label, Bitmap bitmap) {
        Logger.d(TAG, label + " bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /**
     * Draws a dot at each landmark (x,y pairs) onto the mutable bitmap.
     */
    public static void drawShape(int[] landmarks, Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GREEN);
        for (int i = 0; i + 1 < landmarks.length; i += 2) {
            canvas.drawCircle(landmarks[i], landmarks[i + 1], 2f, paint);
        }
    }
}
