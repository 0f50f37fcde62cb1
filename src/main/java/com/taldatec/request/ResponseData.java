package com.taldatec.request;

/**
 * 用于 {@link Requester.ResponseListener} 接收返回结果
 */
public class ResponseData<T> {

	/**
	 * Set by RequesterImpl to itself, so a listener can reach the requester and its extras.
	 */
	public Requester requester;

	/**
	 * 返回数据
	 */
	public T data;

	/** 是否是成功的请求, 可以判断是 http 请求成功, 或者业务逻辑成功(服务器retCode == 0) */
	public boolean success;

	/** 返回的 http 结果码 */
	public int httpCode;

	/** 错误码, 可以判断是否是 http 请求错误码, 或者自定义错误码 */
	public int errorCode;

	/**
	 * 返回中读取到的 retCode
	 */
	public int retCode;

	/**
	 * 返回中读取到的 retMsg
	 */
	public String retMsg;

	/**
	 * 返回的原始 body
	 */
	public String rawBody;

	/**
	 * 内部使用!
	 */
	public static final Object NO_VALUE = new Object();

	/**
	 * 是否从缓存中读取
	 */
	public boolean fromCache;

}
