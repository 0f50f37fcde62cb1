/*
 * Drives a state view (a container with a loading animation, loading text and refresh button)
 * between the states HIDDEN, LOADING and CONNECTION_FAILED through the PageController calls
 * showLoading and setLoaded. bind must run first: until the container is set, every state change
 * does nothing. Each transition is guarded by the current state, so repeating a call has no
 * effect. In the failed state, both the container and the refresh button send clicks to the retry
 * callback given to the constructor.
 */
package com.baidu.faceplay.common.view.widget;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fantasy.fancyu.R;
import com.taldatec.common.bus.BusRegistry;
import com.taldatec.common.ui.state.OnRetryListener;
import com.taldatec.common.ui.state.PageController;
import com.taldatec.common.utils.MainThread;

/**
 * 加载中、连接失败等状态的显示与隐藏控制
 */
public class LoadingStateController implements PageController {
    /**
     * Acts only in CONNECTION_FAILED; a click arriving in any other state is dropped.
     */
    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (state) {
                case CONNECTION_FAILED:
                    if (callback != null) {
                        callback.onRetry();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private final OnRetryListener callback;
    private TextView refreshButton;
    private View container;
    private ImageView loadingImage;
    private View loadingText;
    private AnimationDrawable loadingAnimation;
    /**
     * Starts HIDDEN, so a first setLoaded(true) is a no-op.
     */
    private PageStatus state = PageStatus.HIDDEN;

    public LoadingStateController(OnRetryListener callback) {
        this.callback = callback;
    }

    private void showLoadingView() {
        // The state guard makes repeated calls do nothing, so the animation is not restarted.
        // bind must have run first.
        if (container != null && state != PageStatus.LOADING) {
            state = PageStatus.LOADING;

            container.setVisibility(View.VISIBLE);
            // Removes the retry handler that showError installed, so taps during loading do not
            // trigger another retry.
            container.setOnClickListener(null);

            if (refreshButton != null) {
                refreshButton.setVisibility(View.GONE);
                refreshButton.setOnClickListener(null);
            }

            if (loadingImage != null) {
                loadingImage.setVisibility(View.VISIBLE);
                startAnimation();
            }
        }
    }

    /**
     * The drawable is fetched once and cached, and the image's drawable is cast to
     * AnimationDrawable; start is posted to the image's queue so it runs after the visibility
     * change above is handled.
     */
    private void startAnimation() {
        if (loadingAnimation == null) {
            loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        }

        if (loadingAnimation != null) {
            loadingImage.post(new Runnable() {
                @Override
                public void run() {
                    loadingAnimation.start();
                }
            });
        }

        if (loadingText != null) {
            loadingText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the cached animation and hides the loading text; the image's own visibility is set by
     * the caller.
     */
    private void stopAnimation() {
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }

        if (loadingImage != null) {
            loadingImage.clearAnimation();
            loadingImage.destroyDrawingCache();
        }

        if (loadingText != null) {
            loadingText.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the container and its children; the container click handler is left set, but a
     * container that is GONE receives no clicks.
     */
    private void hideAll() {
        if (container != null && state != PageStatus.HIDDEN) {
            state = PageStatus.HIDDEN;

            container.setVisibility(View.GONE);

            if (refreshButton != null) {
                refreshButton.setVisibility(View.GONE);
            }

            if (loadingImage != null) {
                loadingImage.setVisibility(View.GONE);
                stopAnimation();
            }
        }
    }

    /**
     * Makes both the whole container and the refresh button retry targets, and stops the loading
     * animation.
     */
    private void showError() {
        if (container != null && state != PageStatus.CONNECTION_FAILED) {
            state = PageStatus.CONNECTION_FAILED;

            container.setVisibility(View.VISIBLE);
            container.setOnClickListener(retryListener);

            if (refreshButton != null) {
                refreshButton.setVisibility(View.VISIBLE);
                refreshButton.setOnClickListener(retryListener);
            }

            if (loadingImage != null) {
                loadingImage.setVisibility(View.GONE);
                stopAnimation();
            }
        }
    }

    private void onLoadTimeout() {
    }

    @Override
    public void showLoading() {
        showLoadingView();
        // After 200 ms, onLoadTimeout is called only if the state is still LOADING and the network is
        // not connected.
        MainThread.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == PageStatus.LOADING && container != null && !BusRegistry.getInstance
                        (container.getContext()).isConnected()) {
                    onLoadTimeout();
                }
            }
        }, 200);

    }

    @Override
    public void bind(View container, OnRetryListener callback) {
        this.container = container;
        this.refreshButton = (TextView) container.findViewById(R.id.btn_refresh);
        this.loadingImage = (ImageView) container.findViewById(R.id.iv_loading_anim);
        this.loadingText = container.findViewById(R.id.loading_text);
    }

    @Override
    public void setContentVisible(boolean visible) {

    }

    /**
     * true moves to HIDDEN; false moves to CONNECTION_FAILED and shows the retry UI, e.g.
     * showLoading() then setLoaded(false) goes LOADING to CONNECTION_FAILED.
     */
    @Override
    public void setLoaded(boolean loaded) {
        if (loaded) {
            hideAll();
        } else {
            showError();
        }
    }

}
