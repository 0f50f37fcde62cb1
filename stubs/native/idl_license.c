/*
 * Stand-in for the closed native licence library (libidl_license) that
 * com.baidu.faceplay.facecore.detection.FaceSDKLicense loads before the token library. It holds
 * no licence; it only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
