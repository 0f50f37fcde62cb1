/*
 * Retry callback; BaseFragment passes itself when binding a PageController.
 */
package com.taldatec.common.ui.state;

public interface OnRetryListener {
	void onRetry();
}
