/*
 * Playback controller overlay for IjkVideoView: it inflates a control layout into itself, then
 * adds itself plus loading and error views to the anchor the player gives it. The player pushes
 * integer states through setState, which posts updateState on progressHandler. updateState
 * toggles the three areas and starts or stops a self-repeating progress refresh. The pause button,
 * isShowing and retry all act through the IjkPlayerControl given to setMediaPlayer, which must be
 * set before setAnchorView runs.
 */
package com.baidu.faceplay.facecore.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.fantasy.fancyu.R;
import com.obmeria.playerlibrary.FullScreenMenuCallback;
import com.obmeria.playerlibrary.ijkplayer.controller.IjkMediaController;
import com.obmeria.playerlibrary.ijkplayer.media.PlayerControllerView;

public class ControllerView extends FrameLayout implements PlayerControllerView {

    private static final String TAG = ControllerView.class.getSimpleName();

    private IjkMediaController.IjkPlayerControl controller;
    private ProgressBar progressBar;
    private View anchorView;
    private View controllerView;
    private ImageButton pauseButton;
    private ImageView pauseFrameImage;

    // Loading progress.
    private View loadingView;
    private View controlButtons;
    // Play failed.
    private View errorView;
    private View retryButton;

    private Context context;
    /**
     * The last state passed to updateState, or -1 before the first one; updatePauseButton reads
     * it.
     */
    private int state = -1;

    public ControllerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setupFocus();
    }

    @SuppressLint("WrongViewCast")
    private void bindViews(View v) {
        controlButtons = v.findViewById(R.id.control_buttons);
        pauseButton = (ImageButton) v.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayPause();
                }
            });
        }

        progressBar = (ProgressBar) v.findViewById(R.id.mediacontroller_progress);
        pauseFrameImage = (ImageView) v.findViewById(R.id.pause_frame_image);
    }

    private void updateState(int state) {
        int oldState = this.state;
        this.state = state;

        Log.d(TAG, "updateState old=" + oldState + " new=" + state);

        // Until setAnchorView inflates the real views, detached placeholder Views take the
        // visibility calls, so no case needs a null check.
        View loadingView = this.loadingView != null ? this.loadingView : new View(context);
        View controlButtons = this.controlButtons != null ? this.controlButtons : new View(context);
        View errorView = this.errorView != null ? this.errorView : new View(context);

        // State 0 shows only the loading view. State 1 shows the buttons, hides the thumbnail and
        // starts the progress refresh after 200 ms. States 2 and 3 show the buttons and stop the
        // refresh, and 3 also fills the bar to the duration. State 4 shows the error view and
        // stops the refresh. Any other value only updates the stored state.
        switch (state) {
            case 0:
                loadingView.setVisibility(View.VISIBLE);
                controlButtons.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                break;
            case 1:
                loadingView.setVisibility(View.GONE);
                controlButtons.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                // 隐藏封面图片
                setThumbnail(View.GONE, null);
                // 启动进度更新
                progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
                // The pending refresh was removed just above, so repeated state 1 updates still
                // leave a single refresh chain.
                progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 200);

                updatePauseButton();
                break;
            case 2:
                loadingView.setVisibility(View.GONE);
                controlButtons.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                // 暂停进度更新
                progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
                // 修改按钮状态
                updatePauseButton();
                break;
            case 3:
                loadingView.setVisibility(View.GONE);
                controlButtons.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                // 停止进度更新
                progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
                // 修改按钮状态
                updatePauseButton();
                // 进度条置于结束状态
                syncProgressToDuration();
                break;
            case 4:
                loadingView.setVisibility(View.GONE);
                // controlButtons keeps whatever visibility it had before.
                errorView.setVisibility(View.VISIBLE);
                // 停止进度更新
                progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
                break;
            default:
                break;
        }

    }

    private int updateProgress() {

        int position = 0;
        int duration;
        // Returns 0 until a player is attached, and the refresh loop still reschedules.
        if (controller == null) {
            return 0;
        }

        position = controller.getCurrentPosition();
        duration = controller.getDuration();

        if (progressBar != null) {
            // The bar's maximum follows the duration, so the position maps directly onto it; the
            // position is applied only once the duration is positive.
            if (progressBar.getMax() != duration) {
                progressBar.setMax(duration);
            }
            if (controller.getDuration() > 0) {
                progressBar.setProgress(position);

            }
        }

        return position;
    }

    private void syncProgressToDuration() {
        // Needs both controller and progressBar bound, so state 3 must not arrive before
        // setMediaPlayer and setAnchorView.
        int duration = controller.getDuration();
        progressBar.setProgress(duration);
    }

    private void updatePauseButton() {
        if (controllerView != null) {
            if (pauseButton != null) {
                // Only state 1 hides the pause button; every other state, including -1, shows it.
                // Nothing happens before the controller layout is inflated.
                if (state == 3) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else if (state == 1) {
                    pauseButton.setVisibility(View.GONE);
                } else {
                    pauseButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     *  处理点击暂停的逻辑
     *
     */
    private void togglePlayPause() {
        // The button is refreshed from the stored state, which stays the same until the player
        // reports a new one.
        if (controller.isPlaying()) {
            controller.pause();
        } else {
            controller.start();
        }
        updatePauseButton();
    }

    @Override
    public void enterFullScreen() {

    }

    @Override
    public void exitFullScreen() {

    }

    protected View createControllerView(LayoutInflater inflater) {
        controllerView = inflater.inflate(R.layout.video_player_controller, null);
        bindViews(controllerView);
        return controllerView;
    }

    @Override
    public void setAnchorView(View view) {
        anchorView = view;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LayoutParams frameParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        // Clears any layout from an earlier call so controller layouts do not stack inside this
        // view, and takes this view and the earlier loading and error views off their anchor.
        removeAllViews();
        for (View old : new View[] {this, loadingView, errorView}) {
            if (old != null && old.getParent() != null) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        }

        // Controller view
        View controllerView = createControllerView(inflater);
        // The controller layout fills this view; the anchor, which must be a ViewGroup, then
        // receives this view on top of its existing children.
        addView(controllerView, frameParams);

        // 播放器的controller view
        ((ViewGroup) anchorView).addView(this);

        // The loading and error views become siblings of this view in the anchor, in that order;
        // after that the player's starting state is applied through the same posted path as later
        // changes.
        View v = null;
        // Loading Progress
        v = createLoadingView(inflater);
        ((ViewGroup) anchorView).addView(v);

        // Error View
        v = createErrorView(inflater);
        ((ViewGroup) anchorView).addView(v);
        // Controller初始状态处理
        setState(controller.getInitializeState());
    }

    @Override
    public void show() {

    }

    @Override
    public void showWithTimeout(int timeout) {

    }

    @Override
    public void hide() {

    }

    public View createLoadingView(LayoutInflater inflater) {
        loadingView = inflater.inflate(R.layout.player_loading_layout, null);
        return loadingView;
    }

    @Override
    public void setThumbnail(int visibility, Bitmap bitmap) {
        // Acts only when the visibility differs, so a new bitmap with the same visibility is
        // ignored; pauseFrameImage exists only after setAnchorView.
        if (visibility != pauseFrameImage.getVisibility()) {
            pauseFrameImage.setVisibility(visibility);
            pauseFrameImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public void setState(final int state) {
        // Posting instead of calling updateState directly runs state changes on progressHandler's
        // looper in the order they arrive.
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                updateState(state);
            }
        });
    }

    @Override
    public void setBufferPercentage(int percent) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }

        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    public void setFullScreenMenuCallback(FullScreenMenuCallback fullScreenMenuCallback) {

    }

    public void setTitle(CharSequence title) {

    }

    private static final int MSG_UPDATE_PROGRESS = 2;
    /**
     * Created without a looper, so it is bound to the looper of the thread that constructs this
     * view.
     */
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    pos = updateProgress();
                    msg = obtainMessage(MSG_UPDATE_PROGRESS);
                    // Aligns the next refresh to the next multiple of 250 in position: at 1100 it
                    // waits 150, at 1000 a full 250.
                    sendMessageDelayed(msg, 250 - (pos % 250));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again while playing: the refresh stopped at detach starts again.
        if (state == 1) {
            progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
            progressHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The refresh reschedules itself, so left running it would keep this view and its context.
        progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
    }

    @Override
    public void onFinishInflate() {
        if (controllerView != null) {
            // The controller layout is inflated in setAnchorView, so views are rebound here only
            // if one already exists.
            bindViews(controllerView);
        }
    }

    @Override
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        // getInitializeState and retry, used by setAnchorView and the retry button, come from
        // IjkPlayerControl; any other player is rejected with IllegalArgumentException.
        if (player instanceof IjkMediaController.IjkPlayerControl) {
            this.controller = (IjkMediaController.IjkPlayerControl) player;
            updatePauseButton();
        } else {
            throw new IllegalArgumentException("[" + player + "] must be a instance of IjkMediaController.IjkPlayerControl");
        }
    }

    private void setupFocus() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Descendants such as the pause button get focus before this view.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        requestFocus();
    }

    @Override
    public boolean isShowing() {
        // Pauses playback if it is running and always reports true.
        if (controller.isPlaying()) {
            controller.pause();
            updatePauseButton();
        }
        return true;
    }

    public View createErrorView(LayoutInflater inflater) {
        errorView = inflater.inflate(R.layout.player_error_layout, null);

        retryButton = errorView.findViewById(R.id.player_retry);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the player to retry; the error view stays until the player posts a state
                // other than 4.
                controller.retry();
            }
        });

        return errorView;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

}
