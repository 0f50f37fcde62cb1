/*
 * Contract for the loading page that BaseFragment and ActivityDelegate bind to a container and
 * drive.
 */
package com.taldatec.common.ui.state;

import android.view.View;

public interface PageController {
	void bind(View container, OnRetryListener l);
	void setContentVisible(boolean visible);
	void setLoaded(boolean loaded);
	void showLoading();

	enum PageStatus {
		HIDDEN,
		LOADING,
		CONNECTION_FAILED,
		NETWORK_ERROR,
		NO_DATA
	}
}
