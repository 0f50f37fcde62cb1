/*
 * Generic callback that delivers either a result or the exception that ended the operation.
 */
package com.baidu.faceplay.facecore.recorder;

public interface ResultCallback<T> {
    void onSuccess(T result);
    void onError(Exception e);
}
