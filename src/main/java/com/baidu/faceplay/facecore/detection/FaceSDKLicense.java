/*
 * Loads two native libraries on first use and exposes a native token getter.
 */
package com.baidu.faceplay.facecore.detection;

public class FaceSDKLicense {
    static {
        System.loadLibrary("idl_license");
        System.loadLibrary("facesdk_token");
    }

    public static native String getToken();
}
