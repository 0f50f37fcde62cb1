package com.taldatec.request;

import java.util.Map;

public interface Requester {

	void setOptions(RequestOptions options);

	void setExtra(int id, Object extra);

	Object getExtra(int id);

	/**
	 * url, parser and listener must be non-null; headers go out as request headers, not as query
	 * parameters.
	 */
	void request(String url, Map<String, String> headers, ResponseParser<String, ?> parser, ResponseListener listener);

	/**
	 * Copied onto the task by setOptions; maxAge is passed to setMaxAge.
	 */
	class RequestOptions{
		public boolean cacheEnabled;
		public boolean saveCache;
		public boolean fallbackToCache;
		public boolean cacheFirst;
		public String cacheKey;
		public long maxAge;
	}

	/**
	 * 请求结果回调接口
	 */
	public static interface ResponseListener {

		/**
		 * 请求返回结果后回调, 具体是哪一个线程, 可由
		 * Requester.setCallbackThread指定, 默认在MAIN_THREAD 中执行.
		 */
		void onResponse(ResponseData data);
	}

	/**
	 * 指定请求所在线程
	 */
	public static enum ThreadMode {

		/** 请求执行在子线程, callback 执行在子线程 */
		WORKER_THREAD,

		/** 请求执行在子线程, callback 执行在主线程 */
		MAIN_THREAD,

		/** 请求在调用线程中执行, 当前线程不能为主线程! */
		IMMEDIATE
	}

}
