package com.taldatec.common.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.a.f;
import android.view.View;

import com.taldatec.common.ui.state.OnRetryListener;
import com.taldatec.common.ui.state.PageController;

/**
 * Forwards shared behavior to an ActivityDelegate; each lifecycle callback calls super first and
 * then the delegate.
 */
public abstract class BaseActivity extends f implements SuperActivity {
	/**
	 * The delegate's constructor requires this to be a SuperActivity, which this class guarantees.
	 */
	private DelegateApi delegate = new ActivityDelegate(this);

	public <T> T findViewById3(int id){
		return delegate.findViewById3(id);
	}

	public void registerBus() {
		delegate.registerBus();
	}

	public void attachPage(PageController config, View container, OnRetryListener l) {
		delegate.attachPage(config, container, l);
	}

	public void setClearOnSave(boolean clear) {
		delegate.setClearOnSave(clear);
	}

	/**
	 * Empty hooks for subclasses; the delegate invokes them after updating the page controller.
	 */
	public void beginLoading(int jobId) {
	}

	public void showLoadingState(boolean showing) {
		delegate.showLoadingState(showing);
	}

	public void endLoading(int jobId) {
	}

	public void onResumeDeferred() {
	}


	public void showLoading() {
		delegate.showLoading();
	}

	public void onResult(int targetCode, int resultCode) {
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		delegate.onCreate(savedInstanceState);
	}
	protected void onDestroy() {
		super.onDestroy();
		delegate.onDestroy();
	}
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		delegate.onNewIntent(intent);
	}
	protected void onPause() {
		super.onPause();
		delegate.onPause();
	}
	protected void onResume() {
		super.onResume();
		delegate.onResume();
	}
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		delegate.onSaveInstanceState(outState);
	}
	protected void onStart() {
		super.onStart();
		delegate.onStart();
	}

	protected void onStop() {
		super.onStop();
		delegate.onStop();
	}
}
