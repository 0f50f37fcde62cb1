/*
 * Single callback that LoadMoreHandler calls right after a load-more starts.
 */
package com.baidu.faceplay.common.view.widget.swipe;

public interface OnLoadMoreListener {
	void onLoadMore();
}
