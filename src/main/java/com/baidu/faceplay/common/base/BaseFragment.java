/*
 * Extends the shared base fragment so that bus connectivity callbacks toggle whether the page
 * controller's content is visible. It also adds loading setup and abstract hooks for subclasses.
 * dispatchLeave looks up the snack bar and applies the current bus connectivity once. Later,
 * onNetworkConnected and onNetworkLost show or hide the content right away, with no delay.
 */
package com.baidu.faceplay.common.base;

import android.os.Bundle;
import android.view.View;

import com.baidu.faceplay.common.view.widget.LoadingStateController;
import com.baidu.faceplay.common.view.widget.SnackBarView;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;
import com.taldatec.common.bus.BusRegistry;

/**
 * Shared fragment base that maps the bus network callbacks onto the visibility of the page controller's
 * content.
 */
public abstract class BaseFragment extends com.taldatec.common.ui.base.BaseFragment {

    protected SnackBarView snackBar;
    private static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Subclasses must implement dispatchEnter, markViewCreated and onConfirm; this class itself
     * calls none of them.
     */
    protected abstract void dispatchEnter();

    protected void dispatchLeave() {
        snackBar = (SnackBarView) findView(R.id.snack_bar);
        showLoadingState(BusRegistry.getInstance(activity).isConnected());
    }

    private void showLoadingState(boolean isNetworkAvailable) {
        Logger.log(TAG, "network is connected:" + isNetworkAvailable);
        // The update is skipped when no page controller exists, so connectivity changes before one
        // is set are not applied.
        if (pageController != null) {
            pageController.setContentVisible(isNetworkAvailable);
        }
    }

    @Override
    public void onNetworkConnected(int flag) {
        showLoadingState(true);
    }

    @Override
    public void onNetworkLost(int flag) {
        showLoadingState(false);
    }

    public void initLoading(View parentView) {
        setupLoading(new LoadingStateController(this), parentView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected abstract void markViewCreated();

    @Override
    public void onPageEnter() {
    }

    @Override
    public void onPageLeave() {
    }

    protected abstract void onConfirm();

    @Override
    public void onResume() {
        super.onResume();
    }

}
