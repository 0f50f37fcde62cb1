/*
 * Couples a CameraRenderer, which draws the camera preview and can record it, with a separate
 * VideoRecorder; both are built from the same EncoderConfig. The renderer reports its
 * SurfaceTexture through a listener that forwards it to the AutoFitGLSurfaceView given to
 * setSurfaceView, so that view has to be set before the texture arrives. pause, resume and stop go
 * to the renderer only. release ends any running recording on both parts, and destroy frees both.
 */
package com.baidu.faceplay.facecore.recorder;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import com.baidu.faceplay.facecore.recorder.core.VideoRecorder;
import com.baidu.faceplay.facecore.recorder.core.render.CameraRenderer;
import com.baidu.faceplay.facecore.recorder.core.render.TextureSource;
import com.baidu.faceplay.facecore.camera.AutoFitGLSurfaceView;
import com.baidu.faceplay.facecore.camera.CameraDevice;
import com.baidu.faceplay.facecore.util.Preconditions;

import java.io.IOException;

public class PreviewRenderer {
    private TextureSource renderer;
    private CameraDevice camera;
    private VideoRecorder recorder;
    private AutoFitGLSurfaceView surfaceView;

    /**
     * Dereferences surfaceView, which is assigned only in setSurfaceView.
     */
    private TextureSource.PreviewSurface textureListener = new TextureSource.PreviewSurface() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture) {
            surfaceView.onSurfaceTextureAvailable(texture);
        }
    };


    /**
     * A null config or camera is rejected before anything is built, and an IOException from
     * creating the renderer or the recorder propagates.
     */
    public PreviewRenderer(EncoderConfig config, CameraDevice camera) throws IOException {
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(camera);
        this.camera = camera;
        this.renderer = new CameraRenderer(config);
        this.recorder = new VideoRecorder(config);
        renderer.setTextureListener(textureListener);
    }


    public void resume() {
        if(renderer != null) {
            renderer.resume();
        }
    }

    /**
     * The view is stored only when a renderer exists, and it is handed to the renderer as a
     * GLSurfaceView.
     */
    public void setSurfaceView(AutoFitGLSurfaceView surfaceView) {
        Preconditions.checkNotNull(surfaceView);
        if(renderer != null) {
            this.surfaceView = surfaceView;
            renderer.setGLSurfaceView((GLSurfaceView) surfaceView);
        }
    }


    public void startRecording(String path, String name,
                               int mode,
                               ResultCallback<String> callback) {
        renderer.startRecording(path, name, mode, callback);
    }

    public void setBeautyLevel(float level) {
        Preconditions.checkNotNull(renderer);
        renderer.setBeautyLevel(level);
    }

    public void setFilter(int filterType) {
        Preconditions.checkNotNull(renderer);
        renderer.setFilter(filterType);
    }

    public void pause() {
        if(renderer != null) {
            renderer.pause();
        }
    }

    public void stop() {
        if(renderer != null) {
            renderer.stop();
        }
    }

    /**
     * Only stops recordings that are running; freeing the renderer and the recorder is left to
     * destroy.
     */
    public void release() {
        if(renderer != null && renderer.isRecording()) {
            renderer.stopRecording();
        }
        if(recorder != null && recorder.isRecording()) {
            recorder.stop();
        }
    }

    public void destroy() {
        if(renderer != null) {
            renderer.release();
        }
        if(recorder != null) {
            recorder.release();
        }
    }


}
