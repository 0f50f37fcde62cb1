/*
 * Draws the camera's SurfaceTexture into a GLSurfaceView through a GlFilter. setFilter picks
 * one of GlUtils' filter types and setBeautyLevel the beauty level. startRecording
 * with mode 1 saves the next drawn frame as <path><name>.jpg; any other mode records the preview,
 * drawn at the config's size into an off-screen frame buffer, through a VideoRecorder into the
 * config's MP4 until stopRecording. GL work runs on the view's render thread.
 */
package com.baidu.faceplay.facecore.recorder.core.render;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.baidu.faceplay.common.cache.ByteArrayPool;
import com.baidu.faceplay.common.cache.PooledBytes;
import com.baidu.faceplay.facecore.recorder.EncoderConfig;
import com.baidu.faceplay.facecore.recorder.ResultCallback;
import com.baidu.faceplay.facecore.recorder.core.VideoRecorder;
import com.baidu.faceplay.facecore.recorder.gl.GlFilter;
import com.baidu.faceplay.facecore.recorder.gl.GlUtils;
import com.baidu.faceplay.facecore.utils.ColorConv;
import com.taldatec.common.file.IoUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraRenderer extends TextureSource implements GLSurfaceView.Renderer {
    /**
     * Filter type that onDrawFrame sends to the beauty path with beautyLevel; setBeautyLevel
     * switches to it.
     */
    private static final int BEAUTY = 16;

    private final EncoderConfig config;
    private final VideoRecorder videoRecorder;
    /**
     * Supplies the NV12 arrays that ColorConv.argbToYuv fills for each recorded frame; recordFrame
     * gives each one back after writing it.
     */
    private final ByteArrayPool yuvPool = new ByteArrayPool(4 * 1024 * 1024);
    private GLSurfaceView view;
    private PreviewSurface textureListener;

    private GlFilter filter;
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private final float[] texMatrix = new float[16];
    private int viewWidth;
    private int viewHeight;

    /**
     * Written from any thread by setFilter and setBeautyLevel and read on the render thread, hence
     * volatile.
     */
    private volatile int filterType;
    private volatile float beautyLevel;
    /**
     * Last filter and level pushed to the filter; -1 differs from any setting, so the first draw
     * always applies one.
     */
    private int appliedFilter = -1;
    private float appliedLevel = -1;

    /**
     * A pending still capture, guarded by this; startRecording sets it and the next onDrawFrame
     * takes it.
     */
    private String capturePath;
    private ResultCallback<String> captureCallback;

    /**
     * 0 until the first recorded frame creates the off-screen target at the config's size.
     */
    private int frameBuffer;
    private int frameTexture;
    private ByteBuffer recordPixels;
    private int[] recordArgb;

    public CameraRenderer(EncoderConfig config) {
        this.config = config;
        this.videoRecorder = new VideoRecorder(config);
    }

    @Override
    public void setTextureListener(PreviewSurface listener) {
        this.textureListener = listener;
    }

    @Override
    public void setGLSurfaceView(GLSurfaceView view) {
        this.view = view;
        // The version must be set before setRenderer. RENDERMODE_WHEN_DIRTY draws only on
        // requestRender: a new camera frame, a filter change or a capture request.
        view.setEGLContextClientVersion(2);
        view.setRenderer(this);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        // Samples the camera's external texture; this is the gl package's TextureSource, not this
        // package's base class.
        filter = new GlFilter(new com.baidu.faceplay.facecore.recorder.gl.TextureSource(
                com.baidu.faceplay.facecore.recorder.gl.TextureSource.Kind.TEXTURE_EXT));
        // A new GL context brings a new filter, so the current setting must be applied again on
        // the next draw.
        appliedFilter = -1;
        textureId = filter.createTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                view.requestRender();
            }
        });
        // Captured so the listener gets this texture even if a later context replaces the field.
        final SurfaceTexture texture = surfaceTexture;
        // onSurfaceCreated runs on the render thread; posting delivers the texture on the main
        // thread.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (textureListener != null) {
                    textureListener.onSurfaceTextureAvailable(texture);
                }
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture == null) {
            return;
        }
        // A level change also reapplies while a non-beauty filter is active.
        if (appliedFilter != filterType || appliedLevel != beautyLevel) {
            if (filterType == BEAUTY) {
                GlUtils.applyBeautyFilter(filter, beautyLevel);
            } else {
                GlUtils.applyFilter(filter, filterType);
            }
            appliedFilter = filterType;
            appliedLevel = beautyLevel;
        }
        // Latches the newest camera image into textureId; it must run on the GL thread before
        // drawing.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        filter.drawFrame(textureId, texMatrix);

        String path;
        ResultCallback<String> callback;
        // Taking and clearing under the lock serves each request once; a second request made
        // before this draw replaces the first, whose callback is not called.
        synchronized (this) {
            path = capturePath;
            callback = captureCallback;
            capturePath = null;
            captureCallback = null;
        }
        // Runs after the preview is drawn to the screen, so glReadPixels reads that frame at view
        // size.
        if (path != null) {
            saveFrame(path, callback);
        }
        if (videoRecorder.isRecording()) {
            recordFrame();
        }
    }

    /** Reads the frame just drawn (bottom-up) and writes it upright as a JPEG. */
    private void saveFrame(String path, ResultCallback<String> callback) {
        // Four bytes per RGBA pixel, e.g. 1080 x 1920 x 4 = 8,294,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(viewWidth * viewHeight * 4)
                .order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                pixels);
        Bitmap flipped = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        flipped.copyPixelsFromBuffer(pixels);
        android.graphics.Matrix flip = new android.graphics.Matrix();
        // GL rows begin at the bottom; scaling y by -1 puts the top row first.
        flip.preScale(1, -1);
        Bitmap bitmap = Bitmap.createBitmap(flipped, 0, 0, viewWidth, viewHeight, flip, false);
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            if (callback != null) {
                callback.onSuccess(path);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(e);
            }
        } finally {
            // Runs on success and failure alike.
            IoUtils.close(out);
        }
    }

    /** Draws the frame again at the config's size, upside down so the read-back rows come top first. */
    private void recordFrame() {
        int width = config.getVideoWidth();
        int height = config.getVideoHeight();
        if (frameBuffer == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            frameTexture = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
            // Null data reserves storage without uploading pixels.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBuffer = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameTexture, 0);
            recordPixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            recordArgb = new int[width * height];
        }
        float[] flipped = new float[16];
        float[] flip = new float[16];
        Matrix.setIdentityM(flip, 0);
        // translate then scale maps t to 1 - t (0 to 1, 1 to 0); multiplied on the right, the flip
        // applies before the camera's transform.
        Matrix.translateM(flip, 0, 0, 1, 0);
        Matrix.scaleM(flip, 0, 1, -1, 1);
        Matrix.multiplyMM(flipped, 0, texMatrix, 0, flip, 0);
        // Draws into the off-screen texture at the config's size, not the view's.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glViewport(0, 0, width, height);
        filter.drawFrame(textureId, flipped);
        recordPixels.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                recordPixels);
        // Restores the default framebuffer so the next preview draw reaches the screen.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        byte[] rgba = new byte[width * height * 4];
        recordPixels.get(rgba);
        ColorConv.bytesToArgb(rgba, recordArgb, width, height);
        PooledBytes yuv = ColorConv.argbToYuv(recordArgb, width, height,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, yuvPool);
        // NV12 holds width x height luma bytes plus half as many interleaved chroma bytes, e.g.
        // 1280 x 720 gives 1,382,400.
        videoRecorder.writeFrame(yuv.getBytes(), width * height * 3 / 2);
        // The array goes back to the pool only after writeFrame has returned.
        yuv.release();
    }

    @Override
    public void startRecording(String path, String name, int mode, ResultCallback<String> callback) {
        // Mode 1 takes a still; path and name are joined directly, so "/a/" + "b" gives "/a/b.jpg"
        // and path needs its trailing separator.
        if (mode == 1) {
            synchronized (this) {
                capturePath = path + name + ".jpg";
                captureCallback = callback;
            }
            if (view != null) {
                // Asks for a draw so the capture happens even without a new camera frame.
                view.requestRender();
            }
            return;
        }
        // Any other mode records to the config's file; path and name are unused, and the callback
        // hears only of a failure to start. start does nothing when already recording.
        try {
            videoRecorder.start();
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    @Override
    public boolean isRecording() {
        return videoRecorder.isRecording();
    }

    @Override
    public void stopRecording() {
        videoRecorder.stop();
    }

    @Override
    public void setBeautyLevel(float level) {
        beautyLevel = level;
        // Setting a level also switches to the beauty filter.
        filterType = BEAUTY;
        if (view != null) {
            view.requestRender();
        }
    }

    @Override
    public void setFilter(int filterType) {
        // The stored beauty level is kept and used again if BEAUTY is chosen later.
        this.filterType = filterType;
        if (view != null) {
            view.requestRender();
        }
    }

    @Override
    public void resume() {
        if (view != null) {
            // Resuming the view can create a new GL context, which runs onSurfaceCreated again
            // with a new SurfaceTexture.
            view.onResume();
        }
    }

    @Override
    public void pause() {
        if (view != null) {
            view.onPause();
        }
    }

    @Override
    public void stop() {
        // Ends only recording; the view keeps drawing.
        stopRecording();
    }

    @Override
    public void release() {
        videoRecorder.release();
        if (surfaceTexture != null) {
            // With the field null, onDrawFrame returns at once.
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
