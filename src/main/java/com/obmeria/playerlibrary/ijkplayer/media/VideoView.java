/*
 * Abstraction over a surface that renders video. The player pushes size, rotation, sample aspect
 * ratio and aspect mode into it, and listeners learn through VideoViewCallback when its surface is
 * created or resized. RenderHolder ties a render view to an IMediaPlayer it can attach.
 */
package com.obmeria.playerlibrary.ijkplayer.media;

import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface VideoView {
    
    View getView();

    void setVideoRotation(int degrees);

    void setSampleAspectRatio(int num, int den);

    void setVideoSize(int width, int height);

    boolean hasSurface();

    void addCallback(VideoViewCallback callback);

    void removeCallback(VideoViewCallback callback);

    void setAspectRatio(int aspectRatio);
    
    interface RenderHolder {
        
        VideoView getRenderView();

        void attachMediaPlayer(IMediaPlayer player);
    }

    interface VideoViewCallback {
        
        void onSurfaceCreated(RenderHolder holder);
        
        void onSurfaceChanged(RenderHolder holder, int width, int height);
        
        void onSurfaceSizeChanged(RenderHolder holder, int format, int width, int height);
    }
}
