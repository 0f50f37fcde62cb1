/*
 * Plays a video through an IJK video view placed in the container given to createView, with a
 * media controller and gesture, headset and screen-orientation helpers wired to that view.
 * createView builds these helpers, pushes the stub onto PlayerStack and calls startPlay, and
 * destroy releases them and pops the stub again. startPlay either hands the play-info URL straight
 * to the view or, for YouTube, Google Drive, Facebook and Instagram sources, sends it through
 * SnifferManager, whose callback passes the found formats to initPlayInfo. initPlayInfo builds the
 * resolution list, loads the default URL with the sniffed headers and marks the stub prepared. A
 * seekTo made before that is kept in pendingSeek and applied there.
 */
package com.obmeria.playerlibrary.ijkplayer;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import com.taldatec.common.log.Logger;
import com.taldatec.common.bus.BusRegistry;
import com.obmeria.playerlibrary.BasePlayer;
import com.obmeria.playerlibrary.FullScreenMenuCallback;
import com.obmeria.playerlibrary.PlayInfo;
import com.obmeria.playerlibrary.PlayerProxyHolder;
import com.obmeria.playerlibrary.PlayerStack;
import com.obmeria.playerlibrary.PlayerState;
import com.obmeria.playerlibrary.PlayerResources;
import com.obmeria.playerlibrary.ScreenOrientationController;
import com.obmeria.playerlibrary.ijkplayer.controller.GestureController;
import com.obmeria.playerlibrary.ijkplayer.controller.HeadsetPauseController;
import com.obmeria.playerlibrary.ijkplayer.controller.IjkMediaController;
import com.obmeria.playerlibrary.ijkplayer.controller.PlayerControlWrapper;
import com.obmeria.playerlibrary.ijkplayer.controller.ResolutionAdapter;
import com.obmeria.playerlibrary.ijkplayer.controller.ResolutionListener;
import com.obmeria.playerlibrary.ijkplayer.media.IjkVideoView;
import com.obmeria.playerlibrary.sniffer.BaseSniffer;
import com.obmeria.playerlibrary.sniffer.SniffingInfo;
import com.obmeria.playerlibrary.sniffer.SnifferCallback;
import com.obmeria.playerlibrary.sniffer.SnifferManager;
import com.obmeria.playerlibrary.sniffer.VideoFormat;
import com.obmeria.playerlibrary.sniffer.youtube.YoutubeSniffingInfo;
import com.obmeria.playerlibrary.sniffer.googledrive.GoogleDriveSniffingInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkPlayerStub extends BasePlayer implements PlayerStack.Suspendable {

    private ScreenOrientationController orientationController;
    private SnifferManager sniffer = SnifferManager.getInstance();
    /**
     * The sniff request for the current play info; startPlay cancels it before starting a new one,
     * and destroy cancels it too.
     */
    private BaseSniffer sniffTask;
    private IjkMediaController controller;
    private IjkVideoView videoView;
    private GestureController gestureController;
    private ControllerAdapter controllerAdapter;
    private HeadsetPauseController headsetController;
    /**
     * Position in ms asked for by seekTo before prepared is set; initPlayInfo applies it once and
     * resets it to 0, so 0 means no seek is waiting.
     */
    private int pendingSeek;
    /**
     * Set once a URL has been handed to the video view; it decides whether seekTo seeks now or
     * stores the value in pendingSeek.
     */
    private boolean prepared;

    public IjkPlayerStub(Activity activity) {
        super(activity);
    }

    /**
     * Sorts formats in place and builds one ResolutionItem per format in the same order, so index
     * i names the same format in both lists. It then marks the first or the last item as selected,
     * using isDefaultResolutionFirst, and returns that format's URL. With an empty list it returns
     * "" and leaves the controller's list unchanged. Example: ordinals 0, 2, 1 sort to 2, 1, 0, so
     * first-default plays ordinal 2 and last-default plays ordinal 0.
     */
    private String prepareResolutions(final List<VideoFormat> formats) {
        String defaultUrl;
        List<ResolutionAdapter.ResolutionItem> resolutions = new ArrayList<>();
        Collections.sort(formats, new Comparator<VideoFormat>() {
            @Override public int compare(VideoFormat lhs, VideoFormat rhs) {
                // Descending by quality ordinal, so the highest ordinal comes first.
                return rhs.quality.ordinal() - lhs.quality.ordinal();
            }
        });
        for (VideoFormat format : formats) {
            ResolutionAdapter.ResolutionItem item = new ResolutionAdapter.ResolutionItem();
            item.name = format.label;
            resolutions.add(item);
        }

        if (resolutions.size() == 0) {
            defaultUrl = "";
        } else {
            if (isDefaultResolutionFirst()) {
                resolutions.get(0).selected = true;
                defaultUrl = formats.get(0).url;
            } else {
                resolutions.get(resolutions.size() - 1).selected = true;
                defaultUrl = formats.get(resolutions.size() - 1).url;
                // The mobile-network toast appears only on the last-item path. With more than one
                // format it names the chosen label; with one it shows the plain mobile warning.
                if (BusRegistry.getNetworkState(activity).isMobile()) {
                    if (formats.size() > 1) {
                        Toast.makeText(activity, String.format(activity.getResources().getString(PlayerResources.Strings.player_toast_use_mobile_adapt_network), resolutions.get(resolutions.size() - 1).name),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(PlayerResources.Strings.player_toast_use_mobile_network), Toast.LENGTH_LONG).show();
                    }
                }
            }
            controller.setResolutionList(resolutions);
        }
        return defaultUrl;
    }

    /**
     * Runs from a sniffer callback and skips everything once the destroyed flag is set. Otherwise
     * prepareResolutions must run first, because it fills the controller's list that the listener
     * below switches within.
     */
    private void initPlayInfo(final SniffingInfo result, final List<VideoFormat> formats) {
        if (destroyed) {
            return;
        }
        final String defaultUrl = prepareResolutions(formats);
        final Map<String, String> headers = result.getHeaders();
        // The listener keeps this result's formats and headers, so every later resolution switch
        // sends the same request headers.
        controller.setOnResolutionChangeListener(new ResolutionListener() {
            @Override
            public void onResolutionSelected(String label) {
                switchResolution(formats, label, headers);
            }
        });
        Uri uri = Uri.parse(defaultUrl);
        videoView.setVideoURI(uri, headers);
        // The seek is issued after the URI is set so that it targets the new source.
        if (pendingSeek > 0) {
            videoView.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        // When paused is set, the URI is loaded but playback is not started.
        if (paused) {
            Logger.log(TAG, "initPlayInfo, but stub is pausing");
        } else {
            Logger.log(TAG, "initPlayInfo, start");
            videoView.start();
        }
        prepared = true;
    }

    /**
     * Uses the first format whose label matches and ignores unknown labels. It releases the view
     * and loads the new URL with the same headers. A playing or paused video resumes at its old
     * position, with auto-start keeping a paused one paused. Any other state starts the new URL
     * from the beginning.
     */
    private void switchResolution(List<VideoFormat> resolutions, String label, Map<String, String> headers) {
        VideoFormat curr = null;
        for (VideoFormat format : resolutions) {
            if (format.label.equals(label)) {
                curr = format;
                break;
            }
        }

        if (curr != null) {
            // The progress bar is reset to 0 over the current duration before release.
            controller.setProgress(0, videoView.getDurationMs());
            // The state and position are read before release(), which forgets them.
            boolean wasPlaying = videoView.isPlaying();
            boolean wasPaused = videoView.isPaused();
            int pos = videoView.getCurrentPosition();
            videoView.release();
            controller.setState(0);
            if (wasPlaying) {
                videoView.setAutoStart(true);
                videoView.setVideoURI(Uri.parse(curr.url), headers);
                videoView.seekTo(pos);
            } else if (wasPaused) {
                videoView.setAutoStart(false);
                videoView.setVideoURI(Uri.parse(curr.url), headers);
                videoView.seekTo(pos);
            } else {
                videoView.setAutoStart(true);
                videoView.setVideoURI(Uri.parse(curr.url), headers);
                videoView.start();
            }

        }
    }

    /**
     * Valid means playInfo is non-null with a non-empty url.
     */
    private boolean hasValidPlayInfo() {
        return playInfo != null && !TextUtils.isEmpty(playInfo.url);
    }

    /**
     * Shows the error state when there is no URL, with error code 4 if the network is reachable
     * and 2 otherwise. Any earlier sniffTask is cancelled (BaseSniffer.cancel() drops its callback
     * and stops its request) before a new one replaces it.
     */
    private void startPlay() {
        if (!hasValidPlayInfo()) {
            Logger.log(TAG, "mVideoInfo is invalid: " + playInfo);
            // The adapter is attached even on error, so the controller's retry can call startPlay
            // again.
            controller.attachPlayer(controllerAdapter);
            controller.setState(4);
            getProxyListener().onPlayerStateChange(PlayerState.ERROR, new PlayerState.ErrorInfo(GestureController.isNetworkAvailable() ?
                    4 : 2, "Invalid PlayInfo"));
            return;
        }
        controller.setTitle(playInfo.title);

        if (sniffTask != null) {
            sniffTask.cancel();
        }

        // Sniffed sources start in loading status 0 and call onSnifferProcess twice: with null
        // before the request and with the result after it.
        if (playInfo.source == PlayInfo.PlaySource.YOUTUBE) {
            // Attaching the adapter before the request lets a failed sniff be retried from the
            // controller.
            controller.attachPlayer(controllerAdapter);
            controller.setState(0);
            final String url = playInfo.url;
            getProxyListener().onSnifferProcess(playInfo.source, url, null);
            sniffTask = sniffer.sniffYoutube(url, new SnifferCallback<YoutubeSniffingInfo>() {
                @Override
                public void onResult(boolean success, YoutubeSniffingInfo result) {
                    Logger.log(TAG, "onSnifferResult success=" + success
                            + " result=" + result);
                    getProxyListener().onSnifferProcess(playInfo.source, url, result);
                    // On failure the controller shows status 4, so the adapter's retry can
                    // restart playback.
                    if (success) {
                        controller.hideLoading();
                        initPlayInfo(result, result.formats);
                    } else {
                        controller.setState(4);
                    }
                }
            });
        } else if (playInfo.source == PlayInfo.PlaySource.GOOGLE_DRIVER) {
            controller.attachPlayer(controllerAdapter);
            controller.setState(0);
            final String url = playInfo.url;
            getProxyListener().onSnifferProcess(playInfo.source, url, null);
            sniffTask = sniffer.sniffGoogleDrive(url, new SnifferCallback<GoogleDriveSniffingInfo>() {
                @Override
                public void onResult(boolean success, GoogleDriveSniffingInfo result) {
                    Logger.log(TAG, "sniffingGoogleDrive success=" + success
                            + " result=" + result);
                    getProxyListener().onSnifferProcess(playInfo.source, url, result);
                    if (success) {
                        controller.hideLoading();
                        initPlayInfo(result, result.formats);
                    } else {
                        controller.setState(4);
                    }
                }
            });
        } else if (playInfo.source == PlayInfo.PlaySource.FACEBOOK
                || playInfo.source == PlayInfo.PlaySource.INSTAGRAM) {
            controller.attachPlayer(controllerAdapter);
            controller.setState(0);
            final String url = playInfo.url;
            getProxyListener().onSnifferProcess(playInfo.source, url, null);
            sniffTask = sniffer.sniffExtractor(url, new SnifferCallback<YoutubeSniffingInfo>() {
                @Override
                public void onResult(boolean success, YoutubeSniffingInfo result) {
                    Logger.log(TAG, "sniffingCommon success=" + success
                            + " result=" + result);
                    getProxyListener().onSnifferProcess(playInfo.source, url, result);
                    if (success) {
                        controller.hideLoading();
                        initPlayInfo(result, result.formats);
                    } else {
                        controller.setState(4);
                    }
                }
            });
        } else {
            // Any other source is played directly, with no headers and no resolution list.
            // prepared is set before start, so later seeks go straight to the view, but a
            // pendingSeek stored earlier is not applied on this path.
            Uri uri = Uri.parse(playInfo.url);
            videoView.setVideoURI(uri);
            prepared = true;
            videoView.start();
            if (BusRegistry.getNetworkState(activity).isMobile()) {
                Toast.makeText(activity, activity.getResources().getString(PlayerResources.Strings.player_toast_use_mobile_network), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Off a mobile network the first (highest-quality) format is always the default. On mobile,
     * useHDWhenMobileNetwork picks the first when true and the last when false.
     */
    private boolean isDefaultResolutionFirst() {
        return BusRegistry.getNetworkState(activity).isMobile() ? useHDWhenMobileNetwork : true;
    }

    /**
     * Expects createView to have run, because only sniffTask and headsetController are
     * null-checked. The view gets a fresh PlayerProxyHolder in place of playerProxy, playback
     * stops, and the native profiling started in createView is ended. The view is removed only
     * while the activity is neither finishing nor destroyed, and the stub is popped from
     * PlayerStack last.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (sniffTask != null) {
            sniffTask.cancel();
        }
        if (headsetController != null) {
            headsetController.unregisterHeadsetReceiver();
        }
        videoView.setPlayerContext(new PlayerProxyHolder());
        gestureController.disable();
        orientationController.stop();
        controller.setEnabled(false);
        videoView.stopPlayback();
        videoView.setAutoStart(true);
        IjkMediaPlayer.native_profileEnd();
        try {
            if (!activity.isFinishing()) {
                // Activity.isDestroyed exists only from API 17, so older versions skip that check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) {
                    container.removeView(videoView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayerStack.getInstance().pop(this);
    }

    @Override
    public void seekTo(int ms) {
        // Before preparation the seek is deferred, and a later seekTo overwrites an earlier
        // pending one.
        if (!prepared) {
            pendingSeek = ms;
        } else if (videoView != null) {
            videoView.seekTo(ms);
        }
    }

    /**
     * The view is added to the container before the native libraries are loaded and profiling
     * begins. Controller, adapter and helpers are built next, and startPlay runs last because it
     * needs both the controller and controllerAdapter.
     */
    @Override
    public void createView(ViewGroup container) {
        super.createView(container);
        PlayerStack.getInstance().push(this);
        videoView = new IjkVideoView(activity);
        container.addView(videoView);

        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        headsetController = new HeadsetPauseController(activity, videoView);
        headsetController.registerHeadsetReceiver();

        controller = new IjkMediaController(activity, false);
        controller.setFullScreenMenuCallback(fullScreenMenuCallback);
        controller.setPlayerContext(playerProxy);
        videoView.setMediaController(controller);
        videoView.setPlayerContext(playerProxy);
        controllerAdapter = new ControllerAdapter(videoView);

        orientationController = new ScreenOrientationController(activity, controller);
        orientationController.start();

        gestureController = new GestureController(activity, videoView);
        gestureController.enable();

        startPlay();
    }

    @Override
    public void play(boolean firstStart) {
        if (controller != null) {
            if (firstStart) {
                controller.setEnabled(true);
            } else {
                controller.setEnabled(false);
            }
        }
    }

    @Override
    public int getPlayerType() {
        return 3;
    }

    @Override
    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    @Override
    public void suspend() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public int getCurrentPosition() {
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return videoView != null ? videoView.getDuration() : 0;
    }

    /**
     * Counterpart of suspend(): starts the video view again.
     */
    @Override
    public void resume() {
        if (videoView != null) {
            videoView.start();
        }
    }

    @Override
    public String getVideoId() {
        return playInfo != null ? playInfo.videoId : "";
    }

    @Override
    public void setFullScreenMenuCallback(FullScreenMenuCallback callback) {
        fullScreenMenuCallback = callback;
        if (controller != null) {
            controller.setFullScreenMenuCallback(fullScreenMenuCallback);
        }
    }

    @Override
    public void setPlayInfo(PlayInfo playInfo) {
        super.setPlayInfo(playInfo);
        if (videoView != null) {
            videoView.release();
            videoView.setAutoStart(true);
            startPlay();
        }
    }

    /**
     * Controller bridge whose retry reruns startPlay with the current playInfo, sniffing again for
     * sniffed sources.
     */
    private class ControllerAdapter extends PlayerControlWrapper {

        public ControllerAdapter(IjkMediaController.IjkPlayerControl control) {
            super(control);
        }

        @Override
        public void retry() {
            startPlay();
        }
    }
}
