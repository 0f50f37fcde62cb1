package com.taldatec.download2;

/**
 * Invoked for each request before its headers are added to the connection.
 *
 */

public interface RequestInterceptor
{
    /**
     * Intercepts the request whose connection has just been opened.
     *
     * @param request request
     */
    void intercept(HttpRequest request);
}
