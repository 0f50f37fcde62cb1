/*
 * Stand-in for the closed Baidu IDL face SDK class com.baidu.idl.facesdk.FaceTracker (live face
 * tracking in native code). Written from the app's calls only. There is no tracker on this
 * machine: every frame tracks no face.
 */
package com.baidu.idl.facesdk;

import android.content.Context;
import android.content.res.AssetManager;

public class FaceTracker {
    private boolean fineAlign;
    private boolean verifyLive;
    private int minFaceSize;

    public FaceTracker(AssetManager assets, Context context, String apiKey, String token,
            FaceSDK.AlignMethodType alignMethod, FaceSDK.ParsMethodType parsMethod) {
    }

    public void set_isFineAlign(boolean fineAlign) {
        this.fineAlign = fineAlign;
    }

    public void set_isVerifyLive(boolean verifyLive) {
        this.verifyLive = verifyLive;
    }

    public void set_min_face_size(int minFaceSize) {
        this.minFaceSize = minFaceSize;
    }

    /**
     * Tracks faces in an image given height before width. No tracker here: nothing is found.
     */
    public void track(int[] pixels, int height, int width, int imgType, int maxFaces) {
    }

    /**
     * The faces found by the last track call: none.
     */
    public FaceInfo[] get_TrackedFaceInfo() {
        return new FaceInfo[0];
    }
}
