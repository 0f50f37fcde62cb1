package com.taldatec.request;

import com.taldatec.common.json.JsonException;

public interface ResponseParser<T, R> {

	/**
	 * Returns NO_VALUE rather than null, so a request using this parser still counts as parsed
	 * when the body is read.
	 */
	public static ResponseParser IDENTITY_PARSER = new ResponseParser() {
		@Override
		public Object parse(Object httpBody, ResponseData data) {
			return ResponseData.NO_VALUE;
		}
	};

	/**
	 * 实现此接口, 解析 http 返回的 body 字符串为需要的返回对象, 此方法在请求线程调用, 所以内部可以进行耗时操作.
	 * <br/>
	 * 返回 null 表示解析失败.
	 */
	public R parse(T httpBody, ResponseData data) throws JsonException;

}
