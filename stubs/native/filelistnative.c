/*
 * Stand-in for the closed native directory-listing library (libfilelistnative) that
 * com.taldatec.common.utils.FileList loads. nativeFileListByte(path) lists the directory for real
 * with opendir/readdir, skipping "." and "..", and gives each entry's name as its raw bytes
 * (FileList decodes them). A directory that cannot be opened gives null.
 */
#include <jni.h>
#include <dirent.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jobjectArray JNICALL
Java_com_taldatec_common_utils_FileList_nativeFileListByte(JNIEnv *env, jclass cls, jstring path)
{
    (void) cls;
    if (path == NULL) {
        return NULL;
    }
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) {
        return NULL;
    }
    DIR *dir = opendir(cpath);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (dir == NULL) {
        return NULL;
    }

    char **names = NULL;
    size_t count = 0, cap = 0;
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL) {
        if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0) {
            continue;
        }
        if (count == cap) {
            cap = cap ? cap * 2 : 16;
            char **grown = realloc(names, cap * sizeof(char *));
            if (grown == NULL) {
                break;
            }
            names = grown;
        }
        names[count] = strdup(entry->d_name);
        if (names[count] == NULL) {
            break;
        }
        count++;
    }
    closedir(dir);

    jobjectArray result = NULL;
    jclass byteArray = (*env)->FindClass(env, "[B");
    if (byteArray != NULL) {
        result = (*env)->NewObjectArray(env, (jsize) count, byteArray, NULL);
    }
    for (size_t i = 0; i < count; i++) {
        if (result != NULL) {
            jsize len = (jsize) strlen(names[i]);
            jbyteArray bytes = (*env)->NewByteArray(env, len);
            if (bytes == NULL) {
                result = NULL;
            } else {
                (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) names[i]);
                (*env)->SetObjectArrayElement(env, result, (jsize) i, bytes);
                (*env)->DeleteLocalRef(env, bytes);
            }
        }
        free(names[i]);
    }
    free(names);
    return result;
}
