/*
 * Abstract AppCompatActivity base that hands all shared behavior to an ActivityDelegate built with
 * itself. Passing itself satisfies the delegate's SuperActivity check. Each lifecycle override
 * calls super first and then the delegate, so the delegate acts on framework state that is already
 * updated. The network and deferred-resume hooks are empty so subclasses override only the ones
 * they need. The delegate calls them after it has adjusted the loading page.
 */
package com.taldatec.common.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.taldatec.common.ui.state.OnRetryListener;
import com.taldatec.common.ui.state.PageController;

public abstract class BaseActivity extends AppCompatActivity implements SuperActivity {
	/**
	 * Created during field initialization, before onCreate, so every lifecycle callback below
	 * finds it ready.
	 */
	private DelegateApi delegate = new ActivityDelegate(this);

	public <T> T findView(int id){
		return delegate.findView(id);
	}

	public void registerBus() {
		delegate.registerBus();
	}

	public void setupLoading(PageController controller, View container, OnRetryListener l) {
		delegate.setupLoading(controller, container, l);
	}

	public void setClearOnSave(boolean clear) {
		delegate.setClearOnSave(clear);
	}

	/**
	 * Empty hook called by the delegate after it has shown content on reconnect.
	 */
	public void onNetworkConnected(int connType) {
	}

	public void hideLoading(boolean loaded) {
		delegate.hideLoading(loaded);
	}

	public void onNetworkLost(int fromType) {
	}

	public void onResumeDeferred() {
	}


	public void showLoading() {
		delegate.showLoading();
	}

	public void onNetworkChanged(int fromType, int toType) {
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
