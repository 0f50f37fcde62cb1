/*
 * Stand-in for the closed native face-fusion class com.baidu.idl.face.Face. Written from the
 * app's call only. There is no fusion engine on this machine: the result is the template image
 * unchanged, as the app shows when no face is tracked.
 */
package com.baidu.idl.face;

public class Face {

    /**
     * Puts the frame's face (found by its landmarks) into the template and returns a
     * template-sized image. Here: a copy of the template pixels.
     */
    public static int[] process(int[] pixels, int width, int height, int[] features,
            int[] templatePixels, int templateWidth, int templateHeight, int[] templateFeatures) {
        return templatePixels.clone();
    }
}
