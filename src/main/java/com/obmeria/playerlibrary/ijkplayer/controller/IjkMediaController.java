/*
 * Drives an on-screen overlay for a media player: it inflates the control layout plus separate
 * loading and error views into an anchor view, routes button, seek-bar and key input to an
 * IjkPlayerControl, and reports each action through the listener of a PlayerProxyHolder. Player
 * state arrives as an int (0 to 4) through setState, which is posted to a Handler and
 * applied by updateState to the loading, button and error views. The same Handler runs two timers:
 * a once-per-second progress refresh and a delayed call to hide(). Note that hide() fades the
 * overlay out when it is showing, while showWithTimeout() fades it in. enterFullScreen() and exitFullScreen()
 * switch full-screen mode on and off. setMediaPlayer or attachPlayer must run before
 * setAnchorView, which reads the player's initial state.
 */
package com.obmeria.playerlibrary.ijkplayer.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldatec.common.log.Logger;
import com.obmeria.playerlibrary.FullScreenMenuCallback;
import com.obmeria.playerlibrary.LoggingPlayerListener;
import com.obmeria.playerlibrary.PlayerControlType;
import com.obmeria.playerlibrary.PlayerProxyHolder;
import com.obmeria.playerlibrary.PlayerResources;
import com.obmeria.playerlibrary.ijkplayer.media.PlayerControllerView;
import com.obmeria.playerlibrary.ijkplayer.media.UiVisibilityListener;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class IjkMediaController extends FrameLayout implements PlayerControllerView, UiVisibilityListener {
    private static final String TAG = "IjkMediaController";
    /**
     * Used for inflating, resources and system services; enterFullScreen() and exitFullScreen() also cast
     * getContext() to Activity, so the controller must be created with an Activity.
     */
    private final Context context;
    /**
     * Asked to fill the top menu container; applied in bindViews, or at once by
     * setFullScreenMenuCallback if the views already exist.
     */
    private FullScreenMenuCallback menuCallback;

    /**
     * Decides whether bindViews shows or hides the rewind and fast-forward buttons, unless
     * liveStream is set.
     */
    private final boolean showSeekButtons;
    /**
     * Parent ViewGroup that receives this controller plus the loading and error views; hide() and
     * showWithTimeout() do nothing while it is null.
     */
    private View anchorView;

    private View controllerView;
    private View loadingView;
    private View errorView;
    private View retryView;

    private final AccessibilityManager accessibilityManager;

    private AlphaAnimation fadeAnimation;

    private ProgressBar progressBar;

    private TextView durationView,
            currentTimeView;

    StringBuilder formatBuilder;
    Formatter formatter;

    private View controlButtons;

    private CharSequence playDescription,
            pauseDescription,
            replayDescription;

    private MediaImageButton pauseButton;

    private ImageButton fastForwardButton,
            rewindButton,
            nextButton,
            prevButton;

    private ImageView backgroundImage;

    private View.OnClickListener nextListener,
            prevListener;

    /**
     * dragging is true while the user holds the seek bar and pauses progress refresh; showing
     * mirrors the last fadeTo target and is set before the animation ends.
     */
    private boolean dragging, showing;

    private boolean noPlaylist, liveStream;

    /**
     * Last state given to updateState: 0 loading, 1 playing, 2 paused, 3 completed, 4 error; -1
     * until the first update.
     */
    private int currentState = -1;

    /**
     * True between enterFullScreen() and exitFullScreen(); also returned by isFullScreen().
     */
    private boolean fullScreen;

    private TextView titleView;
    private LinearLayout topMenuContainer;
    private View topContainer, topShade;
    private CharSequence title;
    private ImageButton backButton, resolutionButton, screenModeButton;
    private List<ResolutionAdapter.ResolutionItem> resolutionList;
    /**
     * While true, hide() leaves the system UI as it is, so the popup is not covered by the
     * hidden-bars layout.
     */
    private boolean resolutionShowing;
    private ResolutionPopup resolutionPopup;
    private ResolutionListener resolutionListener;
    private View controlContainer;
    /**
     * Exists only while in full screen; enterFullScreen() creates it and exitFullScreen() sets it back to null.
     */
    private FullScreenHelper fullScreenHelper;
    /**
     * The player all controls act on: attachedControl if one is attached, otherwise mediaPlayer.
     */
    private IjkPlayerControl playerControl;
    private IjkPlayerControl mediaPlayer;
    /**
     * An externally attached player; it takes priority over mediaPlayer until detachPlayer clears
     * it.
     */
    private IjkPlayerControl attachedControl;

    /**
     * Never null: setPlayerContext swaps a null argument for a new empty holder, so
     * getProxyDispatcher can always be dereferenced.
     */
    private PlayerProxyHolder playerContext = new PlayerProxyHolder();

    /**
     * Only stores settings and sets up focus; no views exist until setAnchorView inflates them.
     */
    public IjkMediaController(Context context, boolean showSeekButtons) {
        super(context);

        this.context = context;
        this.showSeekButtons = showSeekButtons;

        setupFocus();

        accessibilityManager = (AccessibilityManager) this.context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Looks up every child of the inflated layout and wires its listeners. Seek, nav and progress
     * views may be missing, but screen_mode, resolution, btn_back and title are used without a
     * null check, so the layout must contain them. The title and menu callback stored earlier are
     * applied here, so setting them before inflation still works.
     */
    @SuppressLint("WrongViewCast")
    private void bindViews(View container) {
        Resources resource = context.getResources();

        controlButtons = container.findViewById(PlayerResources.Ids.control_buttons);

        playDescription = resource
                .getText(PlayerResources.Strings.lockscreen_transport_play_description);
        pauseDescription = resource
                .getText(PlayerResources.Strings.lockscreen_transport_pause_description);
        replayDescription = resource
                .getText(PlayerResources.Strings.lockscreen_transport_replay_description);

        pauseButton = container
                .findViewById(PlayerResources.Ids.pause);
        if (pauseButton != null) {
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(pauseClickListener);
        }

        fastForwardButton = container
                .findViewById(PlayerResources.Ids.ffwd);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(fastForwardListener);
            // Seek-button visibility is changed only for non-live streams; for live streams it
            // keeps the layout's setting.
            if (!liveStream) {
                fastForwardButton.setVisibility(showSeekButtons ? View.VISIBLE : View.GONE);
            }
        }

        rewindButton = container.findViewById(PlayerResources.Ids.rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(rewindListener);
            if (!liveStream) {
                rewindButton.setVisibility(showSeekButtons ? View.VISIBLE : View.GONE);
            }
        }

        nextButton = container.findViewById(PlayerResources.Ids.next);
        // Next and previous are hidden unless liveStream or noPlaylist is set; in that case they
        // stay visible and updateNavButtons controls whether they are enabled.
        if (nextButton != null && !liveStream && !noPlaylist) {
            nextButton.setVisibility(View.GONE);
        }

        prevButton = container.findViewById(PlayerResources.Ids.prev);
        if (prevButton != null && !liveStream && !noPlaylist) {
            prevButton.setVisibility(View.GONE);
        }

        // The refresh and the listener work in whole seconds: max is the duration in seconds and
        // progress is the position in seconds.
        progressBar = container.findViewById(PlayerResources.Ids.mediacontroller_progress);
        if (progressBar != null) {
            if (progressBar instanceof SeekBar) {
                ((SeekBar) progressBar).setOnSeekBarChangeListener(seekBarListener);
            }
        }

        durationView = container.findViewById(PlayerResources.Ids.time);
        currentTimeView = container.findViewById(PlayerResources.Ids.time_current);
        formatBuilder = new StringBuilder();
        // Both are reused by formatTime, which clears the builder before each call.
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        controlContainer = container.findViewById(PlayerResources.Ids.control_container);
        screenModeButton = container
                .findViewById(PlayerResources.Ids.screen_mode);
        screenModeButton.setOnClickListener(buttonClickListener);
        resolutionButton = container.findViewById(PlayerResources.Ids.resolution);
        resolutionButton.setOnClickListener(buttonClickListener);

        backgroundImage = container.findViewById(PlayerResources.Ids.alter_background_image);

        topContainer = container.findViewById(PlayerResources.Ids.top_container);
        topShade = container.findViewById(PlayerResources.Ids.top_shade);

        titleView = container.findViewById(PlayerResources.Ids.title);
        if (title != null) {
            titleView.setText(title);
        }
        topMenuContainer = container.findViewById(PlayerResources.Ids.top_menu_container);
        if (menuCallback != null) {
            menuCallback.showFullScreenMenu(topMenuContainer);
        }

        backButton = container
                .findViewById(PlayerResources.Ids.btn_back);
        backButton.setOnClickListener(buttonClickListener);

        updateNavButtons();
    }

    /**
     * Adds to MediaPlayerControl what the overlay also needs: the state code at attach time (read
     * by setAnchorView), a retry action for the error view, and full-screen entry and exit hooks
     * called from enterFullScreen() and exitFullScreen().
     */
    public static interface IjkPlayerControl extends MediaPlayerControl {
        int getInitializeState();

        void retry();

        void enterFullScreenMode();

        void exitFullScreenMode();
    }

    /**
     * Applies a state code to the three overlay views. Missing loading, button or error views are
     * replaced by throwaway Views, so the visibility calls can run before the views are created.
     * Unknown codes only update currentState.
     */
    private void updateState(int newState) {
        int oldState = currentState;
        currentState = newState;
        Log.d(TAG, "updateState old=" + oldState + " new=" + newState);
        View loadingProgress = loadingView != null ? loadingView : new View(context);
        View buttons = controlButtons != null ? controlButtons : new View(context);
        View error = errorView != null ? errorView : new View(context);
        // 0 加载, 1 播放, 2 暂停, 3 完成, 4 出错
        switch (newState) {
            // Loading: only the spinner is shown.
            case 0:
                loadingProgress.setVisibility(View.VISIBLE);
                buttons.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                break;
            // Playing: hides the thumbnail, restarts the once-per-second progress loop, and after
            // 1.2 s calls hide(), which fades the overlay out if it is visible.
            case 1:
                loadingProgress.setVisibility(View.GONE);
                buttons.setVisibility(View.VISIBLE);
                error.setVisibility(View.GONE);
                setThumbnail(View.GONE, null);
                messageHandler.removeMessages(Message_What_Update_Progress);
                messageHandler.sendEmptyMessage(Message_What_Update_Progress);
                updatePlayPauseButton();
                scheduleHide(1200);
                break;
            // Paused: showWithTimeout(0) shows the overlay and cancels any pending hide, so it
            // stays up.
            case 2:
                loadingProgress.setVisibility(View.GONE);
                buttons.setVisibility(View.VISIBLE);
                error.setVisibility(View.GONE);
                updatePlayPauseButton();
                showWithTimeout(0);
                break;
            // Completed: like paused, but the bar and both time labels are set to the full
            // duration, because the last tick may have stopped short of the end.
            case 3:
                loadingProgress.setVisibility(View.GONE);
                buttons.setVisibility(View.VISIBLE);
                error.setVisibility(View.GONE);
                updatePlayPauseButton();
                showWithTimeout(0);
                syncCompletedProgress();
                break;
            // Error: the error view is shown, but the button row keeps its last visibility; hide()
            // fades the overlay out if it was visible.
            case 4:
                loadingProgress.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
                hide();
                if (fullScreen) {
                    fullScreenHelper.showSystemUi();
                }
                break;
            default:
                break;
        }
    }

    /**
     * What codes for messageHandler: Hide runs hide(), Update_Progress runs the progress loop.
     */
    private static final int Message_What_Hide = 1;
    private static final int Message_What_Update_Progress = 2;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * controller; setState relies on this to run updateState on that thread.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int curProgress;
            switch (msg.what) {
                case Message_What_Hide:
                    hide();
                    break;
                case Message_What_Update_Progress:
                    // The loop stops by not re-posting; it is restarted with a fresh
                    // Update_Progress message when a seek finishes, a state changes or the overlay
                    // is shown.
                    if (dragging || !showing || !playerControl.isPlaying()) {
                    } else {
                        curProgress = updateProgress();
                        msg = obtainMessage(Message_What_Update_Progress);
                        // Waits until the next whole second: at position 4300 ms the delay is 1000
                        // - 300 = 700 ms, so the next tick lands near 5000 ms and the second count
                        // stays in step.
                        sendMessageDelayed(msg, 1000 - (curProgress % 1000));
                    }
                    break;
            }
        }
    };

    /**
     * Changes visibility at once and runs a 300 ms alpha animation on top. The pause button cannot
     * be clicked while the animation runs, which stops taps that land mid-fade.
     */
    private void fadeTo(int targetVisibility) {
        clearAnimation();
        if (null != fadeAnimation)
            fadeAnimation.cancel();

        fadeAnimation = targetVisibility == VISIBLE ? new AlphaAnimation(0, 1)
                : new AlphaAnimation(1, 0);

        fadeAnimation.setDuration(300);
        fadeAnimation.setFillAfter(true);
        // Visibility and showing change before the animation starts, so isShowing() and the
        // progress loop see the new state at once.
        setVisibility(targetVisibility);

        showing = targetVisibility == VISIBLE;

        //每次随ControllerView 隐藏显示，按钮可点击性也随之改变
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (pauseButton != null)
                    pauseButton.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (pauseButton != null)
                    pauseButton.setClickable(true);
            }
        });


        // Any earlier fade was cleared and cancelled above, so only this animation's listener can
        // turn the pause button back on.
        startAnimation(fadeAnimation);

    }

    /**
     * A positive timeout replaces any pending Hide message with one due after that many
     * milliseconds; zero or less cancels it and calls hide() at once.
     */
    private void scheduleHide(int timeout) {
        if (timeout > 0) {
            messageHandler.removeMessages(Message_What_Hide);
            Message msg = messageHandler.obtainMessage(Message_What_Hide);
            messageHandler.sendMessageDelayed(msg, timeout);
        } else {
            messageHandler.removeMessages(Message_What_Hide);
            hide();
        }
    }

    /**
     * Turns seconds into "m:ss"-style text: 3725 gives 1 h, 2 min, 5 s, so "1:02:05"; 125 gives
     * "02:05"; hours are left out when zero.
     */
    private String formatTime(int timeSeconds) {
        int secs = timeSeconds % 60;
        int mins = (timeSeconds / 60) % 60;
        int hours = timeSeconds / 3600;
        // Formatter appends to formatBuilder, so it must be emptied or the text would build up
        // across calls.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, mins, secs).toString()
                : formatter.format("%02d:%02d", mins, secs).toString();
    }

    private LoggingPlayerListener getProxyDispatcher() {
        return playerContext.getListener();
    }

    /**
     * Called from the constructor so the overlay can take key focus, with children offered focus
     * first.
     */
    private void setupFocus() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        requestFocus();
    }

    /**
     * Logs the click, then shows the popup over the anchor view. The popup and its listener are
     * built on the first call only, with the resolution list as it stood then. A null rate from
     * the popup resets the flag and updates the overlay without logging a change.
     */
    private void showResolutionPopup() {//显示清晰度选择列表
        getProxyDispatcher().onPlayerControl(PlayerControlType.CLICK_RESOLUTION, null);
        if (resolutionPopup == null) {
            resolutionPopup = new ResolutionPopup(context, resolutionList);
            resolutionPopup.setResolutionListener(new ResolutionListener() {
                @Override
                public void onResolutionSelected(String rate) {
                    resolutionShowing = false;
                    hide();
                    if (rate != null) {
                        getProxyDispatcher().onPlayerControl(PlayerControlType.CHANGE_RESOLUTION, rate);
                        if (resolutionListener != null) {
                            resolutionListener.onResolutionSelected(rate);
                        }
                    }
                }
            });
        }
        // resolutionShowing is set before hide() so that hide() leaves the system UI as it is
        // while the popup is open.
        resolutionPopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        resolutionShowing = true;
        hide();
    }

    /**
     * Gate for hide(): in paused (2) or completed (3) state, or while dragging, hide() does
     * nothing, so the overlay cannot fade out then.
     */
    private boolean canHideControls() {//内部使用
        return (currentState != 3 && currentState != 2 && !dragging);
    }

    /**
     * showWithTimeout returns early in error state (4), so only the error view is shown.
     */
    private boolean isNotErrorState() {//内部使用
        return (currentState != 4);
    }

    /**
     * Registered on each new anchor and removed from the old one in setAnchorView.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
        }
    };

    /**
     * On touch-down while the overlay is showing, calls hide(), which fades it out; returns false
     * so the touched view still gets the event.
     */
    private final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (showing) {
                    hide();
                }
            }
            return false;
        }
    };

    /**
     * Only disables controls the player cannot use and never re-enables them; setEnabled resets
     * them first. The progress bar is disabled only when seeking fails in both directions.
     */
    private void updateEnabledStates() {
        // IncompatibleClassChangeError is caught and ignored, so controls keep their state when
        // these capability calls fail.
        try {
            if (pauseButton != null && !playerControl.canPause()) {
                pauseButton.setEnabled(false);
            }
            if (rewindButton != null && !playerControl.canSeekBackward()) {
                rewindButton.setEnabled(false);
            }
            if (fastForwardButton != null && !playerControl.canSeekForward()) {
                fastForwardButton.setEnabled(false);
            }
            if (progressBar != null && !playerControl.canSeekBackward() && !playerControl
                    .canSeekForward()) {
                progressBar.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
        }
    }

    /**
     * Pushes player position and duration into the bar and labels and returns the raw position in
     * ms, which the Handler uses to set its next delay. Returns 0 and changes nothing while
     * dragging or before a player is set.
     */
    private int updateProgress() {
        if (playerControl == null || dragging) {
            return 0;
        }

        int position = playerControl.getCurrentPosition();
        int duration = playerControl.getDuration();

        //同步进度条，进度和时间都以秒计
        int time = (int) Math.ceil(position * 1.0 / 1000);
        // Both values are rounded up to whole seconds: position 4300 ms shows as 5 and duration
        // 90500 ms as 91.
        int durationSecs = (int) Math.ceil(duration * 1.0 / 1000);
        if (progressBar != null) {
            // The max is set only when it changes, so repeated ticks do not reset the bar.
            if (progressBar.getMax() != durationSecs) {
                progressBar.setMax(durationSecs);
            }
            // With an unknown or zero duration the thumb stays where it is and only the labels and
            // max are updated.
            if (playerControl.getDuration() > 0) {
                progressBar.setProgress(time);
            }
            updateBuffer();
        }
        if (durationView != null)
            durationView.setText(formatTime(durationSecs));
        if (currentTimeView != null)
            currentTimeView.setText(formatTime(time));
        return position;
    }

    /**
     * Forces the completed display: bar at the end and both labels showing the total. Does
     * nothing before setAnchorView has inflated the bar.
     */
    private void syncCompletedProgress() {
        if (progressBar == null) {
            return;
        }
        int duration = playerControl.getDuration();
        int durationSecs = (int) Math.ceil(duration * 1.0 / 1000);
        progressBar.setProgress(durationSecs);
        String str = formatTime(durationSecs);
        if (durationView != null)
            durationView.setText(str);
        if (currentTimeView != null)
            currentTimeView.setText(str);
        Log.d(TAG, "setProgress adjustCompletedProgress: time=" + str);
    }

    /**
     * Feeds the player's buffer percentage to setBufferPercentage, which draws it as secondary
     * progress.
     */
    private void updateBuffer() {
        if (playerControl != null) {
            setBufferPercentage(playerControl.getBufferPercentage());
        }
    }

    /**
     * Picks the icon and spoken description from currentState: replay when completed, pause when
     * playing, play in every other state including -1. Returns early until the layout is inflated.
     */
    private void updatePlayPauseButton() {
        if (controllerView == null || pauseButton == null) {
            return;
        }
        if (currentState == 3) {
            pauseButton.setReplayState();
            pauseButton.setContentDescription(replayDescription);
        } else if (currentState == 1) {
            pauseButton.setPauseState(true);
            pauseButton.setContentDescription(pauseDescription);
        } else {
            pauseButton.setPlayState(true);
            pauseButton.setContentDescription(playDescription);
        }
    }

    /**
     * Sends the matching control event first, then starts or pauses the player, and finally
     * updates the icon from currentState, which the player will only change later through
     * setState.
     */
    private void togglePlayback() {
        if (playerControl.isPlaying()) {
            getProxyDispatcher().onPlayerControl(PlayerControlType.PAUSE_PLAY, null);
            playerControl.pause();
        } else {
            // From the completed state, start() replays, so it is logged as a replay and not a
            // plain start.
            if (currentState == 3) {//重新播放
                getProxyDispatcher().onPlayerControl(PlayerControlType.REPLAY_PLAY, null);
            } else {
                getProxyDispatcher().onPlayerControl(PlayerControlType.START_PLAY, null);
            }
            playerControl.start();
        }
        updatePlayPauseButton();
    }

    /**
     * Toggles playback, then keeps the overlay up for 2.5 s from this tap.
     */
    private final OnClickListener pauseClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayback();
            showWithTimeout(2500);
        }
    };

    /**
     * Seek-bar values are in whole seconds; the seek happens only on release, and dragging just
     * updates the current-time label.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // The one-hour timeout keeps the overlay up for the whole drag, and stopping the progress
        // loop keeps ticks from moving the thumb under the finger.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            showWithTimeout(3600000);
            dragging = true;
            messageHandler.removeMessages(Message_What_Update_Progress);
        }

        // Clears dragging first so the restarted progress loop and hide() are allowed to run
        // again.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            dragging = false;
            updatePlayPauseButton();
            showWithTimeout(2500);
            // Seconds back to milliseconds: a thumb at 42 seeks to 42000 ms.
            int time = seekBar.getProgress() * 1000;
            getProxyDispatcher().onPlayerControl(PlayerControlType.SEEK_TO_POSITION, time);
            playerControl.seekTo(time);
            // Removing first keeps only one progress loop running.
            messageHandler.removeMessages(Message_What_Update_Progress);
            messageHandler.sendEmptyMessage(Message_What_Update_Progress);
        }

        // Ignores changes made by code, so only the user's drag rewrites the current-time label.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
            if (!fromuser) {
                return;
            }
            if (currentTimeView != null)
                currentTimeView.setText(formatTime(progress));
        }
    };

    /**
     * Jumps back 5 s from the current position, refreshes the bar right away and keeps the overlay
     * up for 2.5 s.
     */
    private final OnClickListener rewindListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = playerControl.getCurrentPosition();
            pos -= 5000; // milliseconds
            playerControl.seekTo(pos);
            updateProgress();

            showWithTimeout(2500);
        }
    };

    /**
     * Jumps forward 15 s from the current position, refreshes the bar right away and keeps the
     * overlay up for 2.5 s.
     */
    private final OnClickListener fastForwardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = playerControl.getCurrentPosition();
            pos += 15000; // milliseconds
            playerControl.seekTo(pos);
            updateProgress();

            showWithTimeout(2500);
        }
    };

    /**
     * A nav button is enabled only while a listener is set, so a null listener leaves it present
     * but disabled.
     */
    private void updateNavButtons() {
        if (nextButton != null) {
            nextButton.setOnClickListener(nextListener);
            nextButton.setEnabled(nextListener != null);
        }

        if (prevButton != null) {
            prevButton.setOnClickListener(prevListener);
            prevButton.setEnabled(prevListener != null);
        }
    }

    /**
     * One listener for the top-bar and mode buttons: back and a full-screen toggle both leave full
     * screen through exitFullScreen().
     */
    private final OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                exitFullScreen();
            } else if (v == screenModeButton) {
                toggleFullScreen();
            } else if (v == resolutionButton) {
                showResolutionPopup();
            }
        }
    };

    /**
     * Logs the change, then calls exitFullScreen() to leave full screen or enterFullScreen() to enter it.
     */
    private void toggleFullScreen() {
        if (fullScreen) {
            getProxyDispatcher().onPlayerControl(PlayerControlType.EXIT_FULLSCREEN, null);
            exitFullScreen();
        } else {
            getProxyDispatcher().onPlayerControl(PlayerControlType.ENTER_FULLSCREEN, null);
            enterFullScreen();
        }
    }

    /**
     * Passed to FullScreenHelper on entry; counts paused, completed and error states as visible
     * even when this view is hidden, as well as a visible overlay or error view.
     */
    private boolean isControllerVisible() {
        return currentState == 2
                || currentState == 3
                || currentState == 4
                || getVisibility() == VISIBLE
                || (errorView != null && errorView.getVisibility() == VISIBLE);
    }

    /**
     * Stores the inflated layout in controllerView before binding, which updatePlayPauseButton
     * needs to stop returning early.
     */
    protected View createControllerView(LayoutInflater inflater) {
        //  inflate xml
        controllerView = inflater.inflate(PlayerResources.Layouts.
                player_controller, null);
        bindViews(controllerView);
        return controllerView;
    }

    /**
     * Fades a visible overlay out, and only when canHideControls allows it;
     * a hidden overlay stays hidden. In full screen it also hides the system bars unless the
     * resolution popup is open.
     */
    @Override
    public void hide() {

        if (!canHideControls() || null == anchorView)
            return;
        // fadeTo is wrapped because an IllegalArgumentException can surface during removal; it is
        // logged and ignored.
        if (showing) {
            try {
                messageHandler.removeMessages(Message_What_Update_Progress);
                fadeTo(GONE);
            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }
        }

        if (fullScreen && !resolutionShowing) {
            fullScreenHelper.hideSystemUi();
        }

        anchorView.requestFocus();

    }

    /**
     * Fades the overlay in if hidden and always refreshes icon, focus and the progress loop. A
     * positive timeout schedules hide(), which fades it out again, unless touch exploration is on,
     * so users of that mode keep the controls. A timeout of 0 cancels any pending hide so the
     * overlay stays.
     */
    @Override
    public void showWithTimeout(int timeout) {

        if (!isNotErrorState())
            return;

        // A full refresh before fading in, so the overlay appears with current times and enabled
        // states, not stale ones.
        if (!showing && null != anchorView) {
            updateProgress();
            if (pauseButton != null) {
                pauseButton.requestFocus();
            }
            updateEnabledStates();
            fadeTo(VISIBLE);

            if (fullScreen) {
                fullScreenHelper.showSystemUi();
            }
        }

        updatePlayPauseButton();
        requestFocus();
        // Restarting the loop here is what resumes progress ticks after the overlay had been
        // hidden.
        messageHandler.removeMessages(Message_What_Update_Progress);
        messageHandler.sendEmptyMessage(Message_What_Update_Progress);

        // A negative timeout, or a positive one with touch exploration on, leaves any pending hide
        // as it was.
        if (timeout > 0 && !accessibilityManager.isTouchExplorationEnabled()) {
            messageHandler.removeMessages(Message_What_Hide);
            Message msg = messageHandler.obtainMessage(Message_What_Hide);
            messageHandler.sendMessageDelayed(msg, timeout);
        } else if (timeout == 0) {
            messageHandler.removeMessages(Message_What_Hide);
        }

    }

    /**
     * 恢复某种状态
     */
    @Override
    public void setState(final int state) {
        // Posted, not run directly, so state codes from player callbacks are applied on the
        // handler's thread in arrival order.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                updateState(state);
            }
        });
    }

    /**
     * Acts only when the visibility changes; calling again with the same visibility does not swap
     * the bitmap.
     */
    @Override
    public void setThumbnail(int visibility, Bitmap thumb) {
        // Before setAnchorView there is no image to change.
        if (backgroundImage != null && visibility != backgroundImage.getVisibility()) {
            backgroundImage.setVisibility(visibility);
            backgroundImage.setImageBitmap(thumb);
        }
    }

    /**
     * Attaches a player to this controllerView.
     */
    public void attachPlayer(MediaPlayerControl playerControl) {
        // Only IjkPlayerControl is accepted, because retry and full-screen hooks are needed; the
        // attached player replaces the current one until detachPlayer.
        if (!(playerControl instanceof IjkPlayerControl)) {
            throw new IllegalArgumentException("["
                    + playerControl
                    + "] must be a instance of IjkMediaController.IjkPlayerControl");
        }
        this.attachedControl = (IjkPlayerControl) playerControl;
        this.playerControl = this.attachedControl;
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    /**
     * Creates the error view with its retry button.
     *
     * @param inflater layout inflater.
     * @return error view.
     */
    public View createErrorView(LayoutInflater inflater) {
        errorView = inflater.inflate(PlayerResources.Layouts.player_error_layout,
                null);

        // Retry logs the action and asks the current player to retry; the error view is hidden
        // only when a later state code arrives.
        retryView = errorView.findViewById(PlayerResources.Ids.player_retry);
        retryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getProxyDispatcher().onPlayerControl(PlayerControlType.RETRY_PLAY, null);
                playerControl.retry();
            }
        });
        return errorView;
    }

    /**
     * Creates the loading view.
     *
     * @param inflater layout inflater.
     * @return loading view.
     */
    public View createLoadingView(LayoutInflater inflater) {
        // Kept so updateState can toggle it; added to the anchor by setAnchorView.
        loadingView = inflater.inflate(PlayerResources.Layouts.player_loading_layout,
                null);
        return loadingView;
    }

    /**
     * Shows the overlay and schedules it to fade out after 2.5 s through showWithTimeout.
     */
    @Override
    public void show() {
        showWithTimeout(2500);
    }

    /**
     * Hides the loading spinner, e.g. once a sniffed stream is about to open.
     */
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the seek bar and time labels at position of duration, both in ms, rounded up to whole
     * seconds as in the progress loop.
     */
    public void setProgress(int position, int duration) {
        int time = (int) Math.ceil(position / 1000.0);
        int durationSecs = (int) Math.ceil(duration / 1000.0);
        if (progressBar != null) {
            progressBar.setMax(durationSecs);
            progressBar.setProgress(time);
        }
        if (durationView != null)
            durationView.setText(formatTime(durationSecs));
        if (currentTimeView != null)
            currentTimeView.setText(formatTime(time));
    }

    /**
     * Sets the seek bar secondary progress from the buffer percentage.
     *
     * @param percents Loading buffer percents.
     */
    @Override
    public void setBufferPercentage(int percents) {
        // Converts the buffer percentage into seconds on the seek-bar scale: 90500 ms rounds to 91
        // s, and at 50 % the secondary progress is 91 * 50 / 100 = 45. Skipped while the overlay
        // is hidden.
        if (null != playerControl && showing) {
            int duration = (int) Math.round(playerControl.getDuration() / 1000.);
            progressBar.setSecondaryProgress(duration * percents / 100);
        }
    }

    /**
     * Returns the full-screen flag, which enterFullScreen() sets and exitFullScreen() clears.
     */
    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Acts only on the first down event of a key (no repeat), but still returns true for the
     * repeat and up events of the keys it handles, so those are consumed too.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.log(TAG, "dispatchKeyEvent event=" + event);
        boolean result = true;
        int keyCode = event.getKeyCode();
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        // Back leaves full screen only when in full screen; otherwise it falls through to the
        // default branch.
        if (keyCode == KeyEvent.KEYCODE_BACK && uniqueDown && fullScreen) {
            exitFullScreen();
            return result;
        } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                togglePlayback();
                showWithTimeout(2500);
                if (pauseButton != null) {
                    pauseButton.requestFocus();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Play and pause keys act only when they would change the state, then update the icon
            // and show the overlay for 2.5 s.
            if (uniqueDown && !playerControl.isPlaying()) {
                playerControl.start();
                updatePlayPauseButton();
                showWithTimeout(2500);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && playerControl.isPlaying()) {
                playerControl.pause();
                updatePlayPauseButton();
                showWithTimeout(2500);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_CAMERA) {
            //  handle these events in parent view
            result = super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_MENU && uniqueDown) {
            // Menu calls hide(), which fades a visible overlay out.
            hide();
        } else {
            //  handle all events
            showWithTimeout(2500);
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * Enters full screen: the player is told first, then the Activity is locked to sensor
     * landscape, a FullScreenHelper is built on the anchor and control container, and the top bar,
     * resolution button, mode icon and pause-button size switch to their full-screen forms. Does
     * nothing when already in full screen.
     */
    @Override
    public void enterFullScreen() {
        if (!fullScreen) {
            playerControl.enterFullScreenMode();
            Activity activity = (Activity) getContext();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // A new helper is built on each entry, because exitFullScreen() drops the previous one.
            fullScreenHelper = new FullScreenHelper(activity, anchorView, controlContainer, this);
            fullScreenHelper.enterFullScreen(isControllerVisible());
            // Set before the listener call so that listeners checking the mode see full screen.
            fullScreen = true;
            getProxyDispatcher().onEnterFullScreen(true);
            Resources resources = getResources();
            topContainer.setVisibility(VISIBLE);
            topShade.setVisibility(VISIBLE);
            backButton.setVisibility(VISIBLE);
            // The resolution button is offered only when there are at least two choices;
            // setResolutionList repeats this check if the list arrives later.
            if (resolutionList != null && resolutionList.size() > 1) {
                resolutionButton.setVisibility(VISIBLE);
            }
            screenModeButton.setImageResource(PlayerResources.Drawables.player_btn_exit_fullscreen);
            // The pause button is resized from dimension resources; exitFullScreen() restores the normal
            // size the same way.
            ViewGroup.LayoutParams params = pauseButton.getLayoutParams();
            params.width = resources.getDimensionPixelSize(PlayerResources.Dimens.player_control_button_width_fullscreen);
            params.height = resources.getDimensionPixelSize(PlayerResources.Dimens.player_control_button_height_fullscreen);
            pauseButton.setLayoutParams(params);
            // Focus goes to the overlay if it is visible, else to the anchor, so key events still
            // reach a focused view.
            if (getVisibility() == VISIBLE) {
                requestFocus();
            } else {
                anchorView.requestFocus();
            }
        }
    }

    /**
     * Leaves full screen in the reverse order of enterFullScreen(): dismisses the popup, tells the player,
     * restores the layout through the helper, locks portrait and resets the top bar, icon and
     * pause-button size. Does nothing when not in full screen.
     */
    @Override
    public void exitFullScreen() {
        if (fullScreen) {
            if (resolutionPopup != null) {
                resolutionPopup.dismiss();
            }
            playerControl.exitFullScreenMode();
            fullScreen = false;
            fullScreenHelper.exitFullScreen();
            // Cleared so that only enterFullScreen() creates the next helper; code that runs while not in
            // full screen must not use it.
            fullScreenHelper = null;
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getProxyDispatcher().onEnterFullScreen(false);
            Resources resources = getResources();
            topContainer.setVisibility(GONE);
            topShade.setVisibility(GONE);
            backButton.setVisibility(GONE);
            resolutionButton.setVisibility(GONE);
            screenModeButton.setImageResource(PlayerResources.Drawables.player_btn_enter_fullscreen);
            ViewGroup.LayoutParams params = pauseButton.getLayoutParams();
            params.width = resources.getDimensionPixelSize(PlayerResources.Dimens.player_control_button_width);
            params.height = resources.getDimensionPixelSize(PlayerResources.Dimens.player_control_button_height);
            pauseButton.setLayoutParams(params);

        }
    }

    /**
     * The user brought the navigation bar back in full screen (for example by a tap): the overlay
     * comes up with it for 2.5 s.
     */
    @Override
    public void onNavigationShown() {
        showWithTimeout(2500);
    }

    @Override
    public void onNavigationHidden() {
    }

    /**
     * Detaches current attached player from this controllerView.
     */
    public void detachPlayer() {
        // Falls back to the player given to setMediaPlayer, which may be null if none was set.
        playerControl = mediaPlayer;
        attachedControl = null;
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return IjkMediaController.class.getName();
    }

    /**
     * Rebinds an already inflated layout if there is one; on first inflation controllerView is
     * null and nothing happens.
     */
    @Override
    public void onFinishInflate() {
        if (controllerView != null) {
            bindViews(controllerView);
        }
    }

    /**
     * Any trackball event shows the overlay for 2.5 s and is not consumed.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        showWithTimeout(2500);
        return false;
    }

    /**
     * Moves the layout listener to the new anchor, inflates a fresh control layout into this view,
     * then adds this view, the loading view and the error view to the anchor as children. The
     * anchor must be a ViewGroup and a player must already be set, because its initial state is
     * read at the end.
     */
    @Override
    public void setAnchorView(View view) {
        if (anchorView != null) {
            anchorView.removeOnLayoutChangeListener(layoutChangeListener);
        }

        anchorView = view;
        if (anchorView != null) {
            anchorView.addOnLayoutChangeListener(layoutChangeListener);
        }

        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        // Clears any earlier layout so repeat calls do not stack copies; this view and the old
        // loading and error views leave the earlier anchor, then the loading and error views are
        // created again and the new ones replace the old references.
        for (View old : new View[]{this, loadingView, errorView}) {
            if (old != null && old.getParent() != null) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        }
        removeAllViews();
        View v = createControllerView(inflate);
        addView(v, frameParams);


        ((ViewGroup) anchorView).addView(this);

        // Loading and error views are added after the controller, so in the anchor's default
        // drawing order they sit above it.
        View loading = createLoadingView(inflate);
        ((ViewGroup) anchorView).addView(loading);

        View error = createErrorView(inflate);
        ((ViewGroup) anchorView).addView(error);
        // Applies the player's state at attach time, so a view attached mid-playback starts in the
        // right mode.
        setState(playerControl.getInitializeState());
    }

    /**
     * Applies the flag to every control, but nav buttons also need a listener, and
     * updateEnabledStates then turns off anything the player cannot do.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (fastForwardButton != null) {
            fastForwardButton.setEnabled(enabled);
        }
        if (rewindButton != null) {
            rewindButton.setEnabled(enabled);
        }
        if (nextButton != null) {
            nextButton.setEnabled(enabled && nextListener != null);
        }
        if (prevButton != null) {
            prevButton.setEnabled(enabled && prevListener != null);
        }
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        updateEnabledStates();
        super.setEnabled(enabled);
    }

    /**
     * Clears the container before asking the callback again, so replacing the callback does not
     * leave the old menu views behind.
     */
    public void setFullScreenMenuCallback(FullScreenMenuCallback menuCallback) {
        this.menuCallback = menuCallback;
        if (topMenuContainer != null) {
            topMenuContainer.removeAllViews();
            if (this.menuCallback != null) {
                this.menuCallback.showFullScreenMenu(topMenuContainer);
            }
        }
    }

    /**
     * Sets player which should be handled by this controller.
     */
    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        // Only IjkPlayerControl is accepted. The player becomes active only when no player is
        // attached through attachPlayer; otherwise it is kept as the fallback for detachPlayer.
        if (!(player instanceof IjkPlayerControl)) {
            throw new IllegalArgumentException("["
                    + player
                    + "] must be a instance of IjkMediaController.IjkPlayerControl");
        }
        this.mediaPlayer = (IjkPlayerControl) player;
        if (null == this.attachedControl)//没有外接Controller
            this.playerControl = (IjkPlayerControl) player;
        updatePlayPauseButton();
    }

    /**
     * Called after a non-null choice in the resolution popup, after the CHANGE_RESOLUTION event is
     * logged.
     */
    public void setOnResolutionChangeListener(ResolutionListener listener) {
        this.resolutionListener = listener;
    }

    public void setPlayerContext(PlayerProxyHolder playerContext) {
        this.playerContext = null != playerContext ? playerContext : new PlayerProxyHolder();
    }

    /**
     * Also used the first time the popup is built; while in full screen the list must be non-null,
     * since its size is read at once.
     */
    public void setResolutionList(List<ResolutionAdapter.ResolutionItem> list) {
        this.resolutionList = list;
        if (fullScreen && resolutionList.size() > 1) {
            resolutionButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Stored so bindViews can apply it if the title view does not exist yet.
     */
    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

}
