/*
 * Load-more event that LoadMoreHandler forwards to a footer implementing it.
 */
package com.baidu.faceplay.common.view.widget.swipe;

public interface LoadMoreListener {
	void onLoadMore();
}
