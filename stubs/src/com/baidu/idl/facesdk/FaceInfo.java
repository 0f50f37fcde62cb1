/*
 * Stand-in for the closed Baidu IDL face SDK class com.baidu.idl.facesdk.FaceInfo: one face's
 * box (center, width, angle) and its 144 landmark values (72 x,y pairs). Written from the app's
 * uses only.
 */
package com.baidu.idl.facesdk;

public class FaceInfo {
    public int mCenter_x;
    public int mCenter_y;
    public int mWidth;
    public int mAngle;
    public int[] landmarks;

    /**
     * The box in the order the app hands it to alignment (center x, center y, width, angle).
     * The callers pass zeros for the score and the id and read neither back.
     */
    public FaceInfo(int centerX, int centerY, int width, int angle, float score, int id,
            int[] landmarks) {
        this.mCenter_x = centerX;
        this.mCenter_y = centerY;
        this.mWidth = width;
        this.mAngle = angle;
        this.landmarks = landmarks;
    }
}
