/*
 * Receives the refresh event that RefreshHandler forwards while the layout is refreshing.
 */
package com.baidu.faceplay.common.view.widget.swipe;

public interface RefreshListener {
	void onRefresh();
}
