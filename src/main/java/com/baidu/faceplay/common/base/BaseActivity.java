/*
 * Extends the shared base activity with network feedback, loading setup and lifecycle reporting.
 * The bus callbacks onNetworkConnected and onNetworkLost, and the initial check in initSnackBar,
 * all go through updateNetworkState. After a 500 ms delay on the main thread, that method hides
 * the snack bar or shows it with flag 1. Until initSnackBar assigns snackBar, show and hide do
 * nothing. Start/stop and resume/pause report to crash tracking and analytics, and the saved-state
 * callbacks record whether this instance was rebuilt from a bundle.
 */
package com.baidu.faceplay.common.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.baidu.crabsdk.CrabSDK;
import com.baidu.faceplay.common.view.widget.LoadingStateController;
import com.baidu.faceplay.common.view.widget.SnackBarView;
import com.baidu.faceplay.stat.FlurryTracker;
import com.taldatec.statistic.StatAgent;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;
import com.taldatec.common.bus.BusRegistry;
import com.taldatec.common.ui.state.OnRetryListener;
import com.taldatec.common.utils.MainThread;

/**
 * Shared activity base: the snack bar reflects network state, the bus callbacks drive that state,
 * and lifecycle events are reported to analytics and crash tracking.
 */
public class BaseActivity extends com.taldatec.common.ui.base.BaseActivity implements OnRetryListener {

    /**
     * True only when onCreate got a saved-state bundle, because onSaveInstanceState always stores
     * true under the key read there; a fresh launch leaves it false.
     */
    protected boolean processRestarted;
    protected SnackBarView snackBar;

    private void handleIntent(Intent intent) {
    }

    protected void updateNetworkState(final boolean connected) {
        Logger.log("BaseActivity", "network is connected:" + connected);

        // Each runnable captures its own connected value. Runnables posted with the same delay run
        // in posting order, so after rapid changes the last posted state is what stays on screen.
        MainThread.getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (connected) {
                    hideSnackBar();
                } else {
                    showSnackBar(1);
                }
            }
        }, 500);
    }

    public void showSnackBar(int showFlag) {
        // The null check lets network callbacks arrive before initSnackBar without failing.
        if (snackBar != null) {
            snackBar.show(showFlag);
        }
    }

    @Override
    public void onNetworkConnected(int flag) {
        updateNetworkState(true);
    }

    protected void hideSnackBar() {
        if (snackBar != null) {
            snackBar.dismiss();
        }
    }

    @Override
    public void onNetworkLost(int flag) {
        updateNetworkState(false);
    }

    protected boolean isProcessRestarted() {
        return processRestarted;
    }

    protected void initSnackBar() {
        snackBar = (SnackBarView) findView(R.id.snack_bar);
        // Seeds the snack bar from the bus's current connectivity rather than waiting for the next
        // connected or lost callback.
        updateNetworkState(BusRegistry.getInstance(this).isConnected());
    }

    public void initLoading(View parentView) {
        setupLoading(new LoadingStateController(this), parentView, this);
    }

    @Override
    public void onRetry() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, after the base class handles it, is also passed to the fragment registered
        // under this tag, if one is present.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "socialnetwork_fragment_tag");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a re-created activity receives a bundle; the default of false also covers a bundle
        // saved without this key.
        if(savedInstanceState != null) {
            processRestarted = savedInstanceState.getBoolean("extra_process_restarted", false);
        }

        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CrabSDK.onPause(this);
        StatAgent.reportActivation();
    }

    @Override
    protected void onResume() {
        // The trackers are notified before super.onResume here, whereas onPause notifies them
        // after super.onPause.
        CrabSDK.onResume(this);
        StatAgent.reportAlive();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the bundle so the next onCreate sees processRestarted as true.
        outState.putBoolean("extra_process_restarted", true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The session started here is ended in onStop, so each start/stop pair brackets one
        // tracking session.
        FlurryTracker.startSession(this);
        CrabSDK.doActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryTracker.endSession(this);
        CrabSDK.doActivityStop(this);
    }
}
