/*
 * A renderer that owns the camera's SurfaceTexture and draws it into a GLSurfaceView, with the
 * recording and capture controls PreviewRenderer drives. The SurfaceTexture is handed out through
 * PreviewSurface once the GL context exists, so the camera can be bound to it.
 */
package com.baidu.faceplay.facecore.recorder.core.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import com.baidu.faceplay.facecore.recorder.ResultCallback;

public abstract class TextureSource {

    /**
     * Told of the SurfaceTexture the camera should draw into (on the main thread).
     */
    public interface PreviewSurface {
        void onSurfaceTextureAvailable(SurfaceTexture texture);
    }

    public abstract void setTextureListener(PreviewSurface listener);

    public abstract void setGLSurfaceView(GLSurfaceView view);

    public abstract void startRecording(String path, String name, int mode,
                                        ResultCallback<String> callback);

    public abstract boolean isRecording();

    public abstract void stopRecording();

    public abstract void setBeautyLevel(float level);

    public abstract void setFilter(int filterType);

    public abstract void resume();

    public abstract void pause();

    public abstract void stop();

    public abstract void release();
}
