/*
 * Header hooks that RefreshHandler calls when a refresh starts and when it completes.
 */
package com.baidu.faceplay.common.view.widget.swipe;

public interface RefreshTrigger {
	void onRefresh();

	void onRefreshComplete();
}
