/*
 * Holds paging state read from a server JSON object. parse builds a new one, and readFrom
 * refreshes an existing one.
 */
package com.baidu.faceplay.model;

import com.taldatec.common.json.JsonObject;

public class PagingInfo {
	public int offset = 0; // 当前采集的起始索引
	public int pageSize = 10; // 每页大小
	public boolean hasMore = true; // 是否还有更多数据

	public static PagingInfo parse(JsonObject jsonObject) {
		PagingInfo page = new PagingInfo();
		page.readFrom(jsonObject);
		return page;
	}

	public void readFrom(JsonObject jsonObject) {
		// Only offset and hasmore come from the JSON; pageSize is never read and keeps its
		// default.
		offset = jsonObject.getInt("offset");
		hasMore = jsonObject.optBoolean("hasmore");
	}
}
