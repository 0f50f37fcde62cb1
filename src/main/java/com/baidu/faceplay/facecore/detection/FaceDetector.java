/*
 * Wraps the face SDK in two paths. A static single-image path detects the first face in a Bitmap
 * and then aligns its landmarks, and an instance path tracks successive frames with a FaceTracker
 * built once per instance. Both paths first call isAuthenticated, which caches a successful SDK
 * authority check in a static flag, and they return null with a log entry when the check fails.
 * Each SDK image call receives height before width, and only the first reported face is returned.
 */
package com.baidu.faceplay.facecore.detection;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.faceplay.facecore.util2.StepTimer;
import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;
import com.baidu.idl.facesdk.FaceSDK.AlignMethodType;
import com.baidu.idl.facesdk.FaceSDK.DetectMethodType;
import com.baidu.idl.facesdk.FaceSDK.ImgType;
import com.baidu.idl.facesdk.FaceSDK.ParsMethodType;
import com.baidu.idl.facesdk.FaceTracker;
import com.taldatec.common.log.Logger;

public class FaceDetector {
    private static StepTimer sharedTimer = new StepTimer();
    private FaceTracker tracker;
    private Context context;
    /**
     * Once true it is never re-queried; a false result is retried on the next call.
     */
    private static boolean authenticated;

    public FaceDetector(Context context) {
        // Defaults: method 1 selects CDNN alignment and the minimum face size is 100.
        this(context, 1, 100);

    }

    /**
     * @param method  align method
     * @param minFace min face
     */
    public FaceDetector(Context context, int method, int minFace) {
        this.context = context;
        timer = new StepTimer();
        AlignMethodType methodType;
        // Only 1 chooses CDNN; any other value falls back to SDM.
        if (method == 1) {
            methodType = AlignMethodType.CDNN;
        } else {
            methodType = AlignMethodType.SDM;
        }
        // Built once with the token from FaceSDKLicense; fine alignment is turned on and liveness
        // checking off.
        tracker = new FaceTracker(this.context.getAssets(), this.context,
                "ipcs_faceplay", FaceSDKLicense.getToken(), methodType,
                ParsMethodType.NOT_USE);
        tracker.set_isFineAlign(true);
        tracker.set_isVerifyLive(false);
        tracker.set_min_face_size(minFace);
    }

    private StepTimer timer;

    /**
     * Detect a face from a bitmap.
     *
     * @return the first {@link com.baidu.idl.facesdk.FaceInfo}
     */
    public static FaceInfo detectFace(Bitmap src, int minSize) {
        FaceInfo faceInfo = null;
        if (!isAuthenticated()) {
            Logger.d("FaceDetector", "findFace error! FaceSDK is not Authenticated!");
        } else {
            int width = src.getWidth();
            int height = src.getHeight();
            // Copies the Bitmap into a row-major int array of width times height, the layout the
            // SDK calls read.
            int[] rgba = new int[width * height];
            src.getPixels(rgba, 0, width, 0, 0, width, height);
            faceInfo = runDetect(rgba, width, height, minSize);
            if (faceInfo != null) {
                faceInfo = alignLandmarks(rgba, width, height, faceInfo);
            }
        }
        return faceInfo;
    }

    private static FaceInfo runDetect(int[] rgba, int width, int height, int minSize) {
        FaceInfo faceInfo;
        FaceInfo[] faces;
        // Detection uses the BOOST method; only faces[0] is kept, and a null or empty result gives
        // null.
        faces = FaceSDK.run_detect(rgba, height, width, ImgType.ARGB, DetectMethodType.BOOST, minSize);
        faceInfo = (faces != null && faces.length > 0) ?
                faces[0] : null;
        return faceInfo;
    }

    /**
     * The detected box goes in as center x, center y, width and angle. CDNN alignment fills a
     * 144-entry landmark array, fine alignment is then run on that array, and the array is stored
     * on the same FaceInfo that is returned.
     */
    private static FaceInfo alignLandmarks(int[] rgba, int width, int height, FaceInfo faceInfo) {
        int[] faceBox = new int[4];
        faceBox[0] = faceInfo.mCenter_x;
        faceBox[1] = faceInfo.mCenter_y;
        faceBox[2] = faceInfo.mWidth;
        faceBox[3] = faceInfo.mAngle;

        int[] landmarks = new int[144];
        int[] maxIdx = new int[1];
        float[] scoreEuler = new float[1];

        FaceSDK.run_align(rgba, height, width, ImgType.ARGB, AlignMethodType.CDNN, faceBox, landmarks, maxIdx, scoreEuler);

        FaceSDK.run_fineAlign(rgba, height, width, ImgType.ARGB, landmarks, maxIdx);

        faceInfo.landmarks = landmarks;
        return faceInfo;
    }

    public static boolean isAuthenticated() {
        if (!authenticated) {
            authenticated = FaceSDK.isAuthoritySucceeded();
        }
        return authenticated;
    }

    /**
     * Detect a face from a stream.
     *
     * @return the first {@link com.baidu.idl.facesdk.FaceInfo}
     */
    public FaceInfo track(int[] rgba, int width, int height) {
        FaceInfo faceInfo = null;
        if (!isAuthenticated()) {
            Logger.d("FaceDetector", "track error! FaceSDK is not Authenticated!");
        } else {
            // Tracks on the frame, then reads the tracker's face list; its first entry is
            // returned, or null when the list is null or empty.
            tracker.track(rgba, height, width, ImgType.ARGB.ordinal(), 1);
            FaceInfo[] trackedFaceInfo = tracker.get_TrackedFaceInfo();
            faceInfo = (trackedFaceInfo != null
                    && trackedFaceInfo.length > 0)
                    ? trackedFaceInfo[0] : null;
        }
        return faceInfo;
    }
}
