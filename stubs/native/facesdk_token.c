/*
 * Stand-in for the closed native token library (libfacesdk_token) that
 * com.baidu.faceplay.facecore.detection.FaceSDKLicense loads. There is no licence on this
 * machine, so getToken() gives no token (null); the face SDK stand-in refuses the licence check.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_baidu_faceplay_facecore_detection_FaceSDKLicense_getToken(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return NULL;
}
