/*
 * Holds the lifecycle, bus and loading-page logic shared by activities that implement
 * SuperActivity. A host such as BaseActivity forwards each of its lifecycle callbacks to the
 * matching method here. onCreate reopens the task collector, and onDestroy unregisters from the
 * bus and then releases the collector. setupLoading binds a PageController and registers on the
 * bus. After that, network events first update the controller's content visibility and are then
 * forwarded to the activity's own hooks.
 */
package com.taldatec.common.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import com.taldatec.common.bus.BusRegistry;
import com.taldatec.common.log.Logger;
import com.taldatec.common.lifecycle.TaskCollector;
import com.taldatec.common.ui.state.OnRetryListener;
import com.taldatec.common.ui.state.PageController;
import com.taldatec.common.utils.CommonUtils;
import com.taldatec.common.utils.Preconditions;

public class ActivityDelegate implements DelegateApi {
	private Intent intent;
	private Handler handler;
	private LayoutInflater layoutInflater;

	private boolean started;
	private boolean active;
	private boolean pendingResume;
	private boolean resumeWhenVisible;
	private boolean registered;
	private boolean clearOnSave;

	private FragmentActivity activity;

	private PageController pageController;

	private final TaskCollector disposables = new TaskCollector();

	public ActivityDelegate(FragmentActivity activity) {
		// Fails fast so the later casts to SuperActivity in the bus callbacks
		// cannot throw ClassCastException.
		Preconditions.checkArgument(activity instanceof SuperActivity,
				"activity must implement ISuperActivity");
		this.activity = activity;
	}

	@Override
	public <T> T findView(int id) {
		return (T) activity.findViewById(id);
	}

	/**
	 * Finishes this instance and launches a new one of the same class with NEW_TASK and CLEAR_TOP.
	 * The zero enter and exit animations make the swap look like an in-place reload.
	 */
	public void restartActivity() {
		activity.finish();

		final Intent intent = new Intent(activity, activity.getClass());
		// This action differs from the one onNewIntent checks, so delivering the new intent does
		// not start another restart.
		intent.setAction("com.taldatec.common.ACTION_ACTIVITY_RESTARTED");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);

		Logger.log("SuperActivity", "restartActivity intent=" + intent);
	}

	@Override
	public void onNetworkChanged(int fromType, int toType) {
		((SuperActivity) activity).onNetworkChanged(fromType, toType);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The latest intent is stored. Only the restart action string triggers a restart; any
		// other action is only stored.
		this.intent = intent;
		if ("com.taldatec.common.ACTION_RESTART_ACTIVITY".equals(intent.getAction())) {
			restartActivity();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		disposables.reopen();
		layoutInflater = activity.getLayoutInflater();
		handler = new Handler();
	}

	@Override
	public void setupLoading(PageController controller, View container, OnRetryListener l) {
		this.pageController = controller;
		this.pageController.bind(container, l);
		registerBus();
	}

	/**
	 * When set, onSaveInstanceState empties the bundle. BaseActivity calls super first, so this
	 * also drops the state the framework just wrote.
	 */
	@Override
	public void setClearOnSave(boolean clear) {
		clearOnSave = clear;
	}

	@Override
	public void onStart() {
		started = true;
		// Delivers a resume that onStop deferred, now that the activity is visible again.
		if (pendingResume) {
			pendingResume = false;
			((SuperActivity) activity).onResumeDeferred();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (clearOnSave) {
			outState.clear();
		}
	}

	@Override
	public void hideLoading(boolean loaded) {
		if (pageController != null) {
			pageController.setLoaded(loaded);
		}
	}

	@Override
	public void onNetworkConnected(int connType) {
		// The controller is updated before forwarding, so an activity override already sees
		// content shown.
		updateLoadingState(true);
		((SuperActivity) activity).onNetworkConnected(connType);
	}

	private void updateLoadingState(boolean show) {
		if (pageController != null) {
			pageController.setContentVisible(show);
		}
	}

	@Override
	public void onResume() {
		active = true;
	}

	@Override
	public void onNetworkLost(int fromType) {
		// Content is hidden before the activity's onNetworkLost runs.
		updateLoadingState(false);
		((SuperActivity) activity).onNetworkLost(fromType);
	}

	@Override
	public void onResumeDeferred() {
		// The delegate only calls this hook on the activity and never receives it itself.
		throw new UnsupportedOperationException();
	}

	@Override
	public void onPause() {
		active = false;
	}

	@Override
	public void showLoading() {
		if (pageController != null) {
			pageController.showLoading();
		}
	}

	@Override
	public void onStop() {
		started = false;

		if (resumeWhenVisible) {
			// With resume-on-visible enabled, the next onStart calls onResumeDeferred only when
			// this activity is not running in the main process.
			pendingResume = !CommonUtils.isMainProcess(activity);
		}
	}

	@Override
	public void onDestroy() {
		unregisterBus();
		disposables.release();
	}

	private void unregisterBus() {
		if (registered) {
			BusRegistry.get(activity).unregister(this);
		}
	}

	@Override
	public FragmentManager getSupportFragmentManager() {
		return activity.getSupportFragmentManager();
	}

	@Override
	public void registerBus() {
		// The flag keeps setupLoading and an explicit registerBus call from registering this
		// delegate twice.
		if (!registered) {
			BusRegistry.get(activity).register(this);
			registered = true;
		}
	}

}
