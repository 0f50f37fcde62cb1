/*
 * UI phase hooks that both handlers forward to a header or footer view implementing them.
 */
package com.baidu.faceplay.common.view.widget.swipe;

public interface LoadMoreUIHandler {

	void onMove(int yScrolled, boolean isComplete, boolean automatic);

	void onPrepare();

	void startLoading();

	void onRelease();

	void stopLoading();

}
