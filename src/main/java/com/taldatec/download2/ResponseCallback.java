/*
 * Simpler per-request callbacks: start, each data chunk with its valid length, error type and
 * finish.
 */
package com.taldatec.download2;

public interface ResponseCallback
{
    void onStart(final HttpRequest request);

    void onData(final HttpRequest request, byte[] buffer, int len);

    void onError(final HttpRequest request, ErrorType errorType);

    void onFinish(final HttpRequest request);
}
