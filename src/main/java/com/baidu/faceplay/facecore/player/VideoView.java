/*
 * Wraps an IjkVideoView in a FrameLayout whose height follows its width and a caller-set aspect
 * ratio. setVideo loads the native player libraries once, tears down any earlier playback,
 * attaches a ControllerView the first time and gives the player a path. Playback is released on
 * release or when the view leaves the window. getFrameRate reads the rate from the player's video
 * track info.
 */
package com.baidu.faceplay.facecore.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.baidu.faceplay.facecore.model.VideoSource;
import com.obmeria.playerlibrary.ijkplayer.media.IjkVideoView;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaFormat;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;

public class VideoView extends FrameLayout {

    private IjkVideoView videoView;
    private VideoSource source;
    private ControllerView controller;
    /**
     * Per-instance flag, so release ends profiling only if this view began it.
     */
    private boolean libsLoaded;

    private int aspectWidth = 0;
    private int aspectHeight = 0;

    public VideoView(Context context) {
        super(context);
        initView();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        videoView = new IjkVideoView(getContext());
        videoView.setAspectRatio(1);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        addView(videoView, layoutParams);
    }

    private void loadNativeLibs() {
        if (!libsLoaded) {
            // Load our native libs and initialize configuration
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            libsLoaded = true;
        }
    }

    public void start() {
        videoView.start();
    }

    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        Log.d("VideoView","setAspectRatio="+width+":"+height);
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    public void release() {
        // Release & stop player.
        videoView.stopPlayback();
        videoView.release(true);
        if (libsLoaded) {
            IjkMediaPlayer.native_profileEnd();
        }
    }

    public void onVideoReady() {

    }

    public void pause() {
        // Pause player
        if (source != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    /**
     * Get video frame rate.
     */
    public int getFrameRate() {
        ITrackInfo[] trackInfos = videoView.getTrackInfo();

        if (trackInfos != null) {
            // Returns from the first video track whose format is an IjkMediaFormat; video tracks
            // with other format types are skipped and the scan continues.
            for (ITrackInfo info : trackInfos) {
                int type = info.getTrackType();
                IMediaFormat mediaFormat = info.getFormat();

                switch (type) {
                    case ITrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                        if (mediaFormat instanceof IjkMediaFormat) {
                            String str = mediaFormat.getString(IjkMediaFormat.KEY_IJK_FRAME_RATE_UI);
                            try {
                                // The frame rate arrives as text and is rounded, so "29.97" yields
                                // 30; a missing or non-numeric value throws IllegalStateException.
                                return Math.round(Float.parseFloat(str));
                            } catch (Exception e) {
                                throw new IllegalStateException("Cannot get frame rate!");
                            }
                        }
                        break;
                }
            }
        }

        // Reached when there is no track info or no matching video track.
        throw new IllegalStateException("Cannot get frame rate!");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching from the window stops and releases playback.
        release();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        // Only an exact, positive width with an aspect width set fixes the height; otherwise the
        // parent's specs pass through unchanged.
        if (specMode == MeasureSpec.EXACTLY && specSize > 0 && aspectWidth > 0) {
            int width = specSize;
            // Height is the width times aspectHeight over aspectWidth, rounded: 1080 wide at 16:9
            // gives 608.
            specSize = (int) ((float) width * aspectHeight / aspectWidth + 0.5);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(specSize, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setVideo(VideoSource source) {
        // Runs before the player is touched; later calls skip the loading because of libsLoaded.
        loadNativeLibs();

        // An earlier source is suspended and released and its thumbnail hidden before the new one
        // is set; passing null does only this teardown.
        if (this.source != null) {
            videoView.suspend();
            videoView.setAspectRatio(1);
            videoView.release(true);

            if (controller != null) {
                controller.setThumbnail(GONE, null);
            }
        }

        this.source = source;
        if (this.source != null) {
            // The controller is created and attached once and reused for later sources.
            if (controller == null) {
                controller = new ControllerView(getContext());
                videoView.setMediaController(controller);
            }

            // videoPath takes precedence over backupPath; if both are empty, no path is set.
            if (!TextUtils.isEmpty(this.source.videoPath)) {
                videoView.setVideoPath(source.videoPath);
            } else if (!TextUtils.isEmpty(this.source.backupPath)) {
                videoView.setVideoPath(source.backupPath);
            }
        }
    }

}
