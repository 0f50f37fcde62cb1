/*
 * Reads a JSON envelope, records retCode, retMsg and the raw body on the ResponseData, and hands
 * the "data" array to a delegate only when retCode is 0.
 */
package com.taldatec.request.parser;

import android.text.TextUtils;

import com.taldatec.common.json.Json;
import com.taldatec.common.json.JsonArray;
import com.taldatec.common.json.JsonException;
import com.taldatec.common.json.JsonObject;
import com.taldatec.request.ResponseData;
import com.taldatec.request.ResponseParser;

/**
 * 结果 Json 解析类
 */
public final class JsonResponseParser<R> implements ResponseParser<String, R> {

	private ResponseParser<JsonArray, R> delegate;

	public JsonResponseParser(ResponseParser<JsonArray, R> delegate) {
		this.delegate = delegate;
	}

	@Override
	public R parse(String httpBody, ResponseData data) throws JsonException {
		R result = null;
		
		// Returns null for an empty body, a nonzero or missing retCode (missing reads as
		// Integer.MIN_VALUE), a null delegate, or a missing data array. The caller treats null as
		// a failed parse.
		if (!TextUtils.isEmpty(httpBody)) {
			data.rawBody = httpBody;
			JsonObject rootJson = Json.parseObject(httpBody);
			data.retCode = rootJson.optInt("retCode", Integer.MIN_VALUE);
			data.retMsg = rootJson.optString("retMsg", "none");

			if (data.retCode == 0 && delegate != null) {
				JsonArray rootDatas = rootJson.getArray("data");
				if (rootDatas != null) {
					result = delegate.parse(rootDatas, data);
				}
			}
		}
		return result;
	}

}
