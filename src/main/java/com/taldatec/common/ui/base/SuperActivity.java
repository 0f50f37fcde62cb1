package com.taldatec.common.ui.base;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.taldatec.common.bus.BusRegistry;
import com.taldatec.common.ui.state.OnRetryListener;
import com.taldatec.common.ui.state.PageController;

/**
 * Activity contract whose common behavior is implemented by {@link ActivityDelegate}.
 */
public interface SuperActivity extends BusRegistry.BusSubscriber {
	<T> T findView(int id);
	/**
	 * Binds the page controller to the given view and registers with the bus.
	 */
	void setupLoading(PageController controller, View container, OnRetryListener l);
	/**
	 * When true, the state bundle saved by the delegate is emptied so nothing is restored on
	 * recreation.
	 */
	void setClearOnSave(boolean clear);
	void hideLoading(boolean loaded);
	/**
	 * Called from onStart when a resume was postponed at onStop; the delegate itself does not
	 * implement it.
	 */
	void onResumeDeferred();
	void showLoading();
	FragmentManager getSupportFragmentManager();
	/**
	 * Registration is idempotent; repeated calls register only once.
	 */
	void registerBus();
}
