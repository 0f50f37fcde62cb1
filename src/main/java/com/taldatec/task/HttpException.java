/*
 * Exception carrying the numeric error code that HttpRequestTask stores when a request fails.
 */
package com.taldatec.task;

public class HttpException extends Exception{

	public int errorCode;

	public HttpException(int errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	public HttpException(int errorCode, String msg, Throwable cause) {
		super(msg, cause);
		this.errorCode = errorCode;
	}
}
