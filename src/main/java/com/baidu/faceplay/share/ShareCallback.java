/*
 * Result callback: failure with a message, or success, each tagged with the share type key.
 */
package com.baidu.faceplay.share;

/**
 * 分享回调
 */
public interface ShareCallback {

	void onShareFailed(int type, String msg);
	
	void onShareSuccess(int type);
}
