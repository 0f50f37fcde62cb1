package com.baidu.faceplay.facecore.recorder.gl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL window surface over a Surface or SurfaceTexture, drawn with an {@link EglCore}.
 */
public class EglWindowSurface {
    private EglCore eglCore;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public EglWindowSurface(EglCore eglCore, Object surface) {
        this.eglCore = eglCore;
        this.eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /**
     * Sends the frame's timestamp (nanoseconds) along with the next swap.
     */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void release() {
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
