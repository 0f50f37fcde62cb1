/*
 * Receives every stage of a request's run: start, prepare, cache or network data flagged by
 * fromCache, upload start and progress, connection state changes and the response code, then an
 * error or a cancel, and finally the finish. Each call passes the task that ran the request.
 */
package com.taldatec.download2;

public interface RequestListener
{
    void onStart(Task task, HttpRequest request);

    void onResponseCode(Task task, HttpRequest request, int responseCode);

    void onUploadProgress(Task task, HttpRequest request, long uploadedBytes, long totalBytes);

    void onError(Task task, HttpRequest request, ErrorType errorType, Throwable e);

    void onStateChange(Task task, HttpRequest request, RequestTypes.ConnectionState state);

    void onCacheStart(Task task, HttpRequest request, boolean fromCache);

    void onData(Task task, HttpRequest request, byte[] buffer, int len, boolean fromCache);

    void onPrepare(Task task, HttpRequest request);

    void onCacheEnd(Task task, HttpRequest request, boolean fromCache);

    void onUploadStart(Task task, HttpRequest request);

    void onCancel(Task task, HttpRequest request);

    void onFinish(Task task, HttpRequest request);
}
