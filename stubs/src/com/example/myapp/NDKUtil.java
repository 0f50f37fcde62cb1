/*
 * Stand-in for the closed native face-fusion library bound to com.example.myapp.NDKUtil (its
 * class and method names are kept, as native code binds by them). Written from the app's calls
 * only. There is no fusion engine on this machine: the template is taken and frames are left
 * unchanged.
 */
package com.example.myapp;

public class NDKUtil {

    /**
     * Loads the template image and its 144 landmark values.
     */
    public static void a(int[] templatePixels, int[] templateLandmarks, int width, int height,
            int flag) {
    }

    /**
     * Fuses the loaded template into the frame in place, at the frame's landmarks. Here the frame
     * stays as it is.
     */
    public static void a(int[] framePixels, int[] frameLandmarks, int width, int height) {
    }
}
