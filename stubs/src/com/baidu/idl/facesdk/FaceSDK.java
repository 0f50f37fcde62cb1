/*
 * Stand-in for the closed Baidu IDL face SDK class com.baidu.idl.facesdk.FaceSDK (a jar plus
 * native libraries that no registry serves). Written from the app's calls only.
 * The licence check always refuses: there is no key and no token on this machine. Detection and
 * alignment find no face. The YUV (NV21) to ARGB conversion is not behind the check and does
 * its real work.
 */
package com.baidu.idl.facesdk;

public class FaceSDK {

    public enum ImgType {
        ARGB
    }

    public enum DetectMethodType {
        BOOST
    }

    public enum AlignMethodType {
        CDNN,
        SDM
    }

    public enum ParsMethodType {
        NOT_USE
    }

    /**
     * The licence check. The stand-in has no licence, so it always refuses.
     */
    public static boolean isAuthoritySucceeded() {
        return false;
    }

    /**
     * Face detection (height before width). No detector here: no face is found.
     */
    public static FaceInfo[] run_detect(int[] argb, int height, int width, ImgType imgType,
            DetectMethodType methodType, int minFaceSize) {
        return new FaceInfo[0];
    }

    /**
     * Landmark alignment of the box {centerX, centerY, width, angle}. No model here: the
     * landmarks are left as given.
     */
    public static void run_align(int[] argb, int height, int width, ImgType imgType,
            AlignMethodType methodType, int[] faceBox, int[] landmarks, int[] maxIdx,
            float[] scoreEuler) {
    }

    /**
     * Fine landmark alignment. No model here: the landmarks are left as given.
     */
    public static void run_fineAlign(int[] argb, int height, int width, ImgType imgType,
            int[] landmarks, int[] maxIdx) {
    }

    /**
     * Converts an NV21 frame of width x height into ARGB pixels, rotated clockwise by rotation
     * degrees (a multiple of 90, may be negative) and, when mirror is 1, flipped left to right
     * after the rotation. For 90 and 270 degrees the output is height x width.
     */
    public static void getARGBFromYUVimg(byte[] yuv, int[] argb, int width, int height,
            int rotation, int mirror) {
        int turn = ((rotation % 360) + 360) % 360;
        int outWidth = (turn == 90 || turn == 270) ? height : width;
        int outHeight = (turn == 90 || turn == 270) ? width : height;
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int lum = (yuv[y * width + x] & 0xff) - 16;
                if (lum < 0) {
                    lum = 0;
                }
                int uvIndex = uvRow + (x & ~1);
                int v = (yuv[uvIndex] & 0xff) - 128;
                int u = (yuv[uvIndex + 1] & 0xff) - 128;
                int c = 1192 * lum + 512;
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);

                int outX;
                int outY;
                if (turn == 90) {
                    outX = height - 1 - y;
                    outY = x;
                } else if (turn == 180) {
                    outX = width - 1 - x;
                    outY = height - 1 - y;
                } else if (turn == 270) {
                    outX = y;
                    outY = width - 1 - x;
                } else {
                    outX = x;
                    outY = y;
                }
                if (mirror == 1) {
                    outX = outWidth - 1 - outX;
                }
                argb[outY * outWidth + outX] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
