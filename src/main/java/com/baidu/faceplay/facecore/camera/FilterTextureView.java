/*
 * Shows the camera preview in a TextureView with a GL filter applied. When the view's surface
 * appears, a background handler thread is started, and every GL step (context creation, drawing
 * each frame, release) runs on it as a message, so GL state is only touched from that one thread.
 * prepareGl makes a second SurfaceTexture on a filter texture; bindCamera points the camera
 * preview at it, each new camera frame queues a draw, and drawFrame renders that frame through the
 * filter onto the view's own surface. The filter type and beauty level are set from the UI side
 * and picked up at the next draw.
 */
package com.baidu.faceplay.facecore.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.TextureView;

import com.baidu.faceplay.facecore.recorder.gl.EglCore;
import com.baidu.faceplay.facecore.recorder.gl.EglWindowSurface;
import com.baidu.faceplay.facecore.recorder.gl.GlFilter;
import com.baidu.faceplay.facecore.recorder.gl.GlUtils;
import com.baidu.faceplay.facecore.recorder.gl.TextureSource;
import com.baidu.faceplay.facecore.util.AVLog;
import com.baidu.faceplay.facecore.util.HandlerUtils;
import com.taldatec.common.log.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 基于TextureView并加入滤镜功能,用于视频拍摄时预览
 *
 */
public class FilterTextureView extends TextureView implements
        SurfaceTexture.OnFrameAvailableListener, CameraPreview {
    private static final String TAG = "FilterTextureView";
    private HandlerThread handlerThread;
    private ViewHandler handler;
    /**
     * Written by setBeautyLevel on the caller's thread and read in drawFrame on the GL thread.
     */
    private float filterLevel;
    private int filterType;
    private EglCore eglCore;
    private EglWindowSurface eglSurface;
    private GlFilter filter;
    private int textureId;
    private FilterSizeListener sizeListener;
    /**
     * Set when the view is resized or the filter program is rebuilt; drawFrame then resets the
     * texture size and viewport once and clears it.
     */
    private boolean sizeChanged;
    /**
     * The view's own output surface, which the EGL window surface draws onto.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * The camera's input surface, created on textureId in prepareGl; the camera writes frames here
     * and drawFrame reads them.
     */
    private SurfaceTexture cameraTexture;
    /**
     * 4x4 texture transform filled from cameraTexture on every draw.
     */
    private float[] transformMatrix = new float[16];
    /**
     * Starts at 0, so a nonzero filter type set before the first frame differs and gets applied on
     * that frame.
     */
    private int lastFilterType = 0;
    private float lastFilterLevel;

    /**
     * TextureView calls these on the UI thread; each one only records state or posts a message,
     * leaving GL work to the handler thread.
     */
    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                              int width, int height) {
            Logger.debug(TAG,
                    "onSurfaceTextureAvailable getSurfaceTexture():"
                            + surface.hashCode());
            // Stored before the create message is sent, because prepareGl builds its window
            // surface on this texture.
            surfaceTexture = surface;
            initThread();
            HandlerUtils.sendEmpty(handler, MSG_CREATE_GL_CONTEXT);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                int width, int height) {
            Logger.debug(TAG,
                    "onSurfaceTextureSizeChanged w*h=" + width + "*" + height);
            sizeChanged = true;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Logger.debug(TAG, "onSurfaceTextureDestroyed ");
            HandlerUtils.sendEmpty(handler, MSG_DESTROY_GL_CONTEXT);
            // Returning true lets the view release the surface texture itself; the GL objects are
            // released separately on the handler thread.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    public FilterTextureView(Context context) {
        this(context, null);
    }

    public FilterTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initThread() {
        // Only one thread exists at a time; releaseGl sets the field back to null so the next
        // available surface starts a fresh thread.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("AutoFitThread");
            handlerThread.start();
            handler = new ViewHandler(handlerThread.getLooper(), this);
        }
    }

    private void prepareGl() {
        eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        Logger.debug(TAG, "prepareGLContext");
        eglSurface = new EglWindowSurface(eglCore, surfaceTexture);
        eglSurface.makeCurrent();

        // The filter samples an external texture, the kind a camera SurfaceTexture fills.
        filter = new GlFilter(new TextureSource(TextureSource.Kind.TEXTURE_EXT));
        textureId = filter.createTexture();
        cameraTexture = new SurfaceTexture(textureId);

        // 在UI线程中执行
        this.post(new Runnable() {
            @Override
            public void run() {
                cameraTexture.setOnFrameAvailableListener(FilterTextureView.this);
                // sizeListener must already be set when the surface appears, or this throws
                // NullPointerException.
                sizeListener.onSizeChanged(getWidth(), getHeight());
            }
        });
    }

    private void drawFrame() {
        eglSurface.makeCurrent();
        Logger.debug(TAG, "drawFrame");
        // Filter programs are rebuilt only when the type or the beauty level changes; the new
        // program then needs its size set again, hence the sizeChanged flag.
        if (lastFilterType != filterType || lastFilterLevel != filterLevel) {
            // 16 is the beauty filter type
            if (filterType == 16) {
                GlUtils.applyBeautyFilter(filter, filterLevel);
            } else {
                GlUtils.applyFilter(filter, filterType);
            }

            lastFilterType = filterType;
            lastFilterLevel = filterLevel;
            sizeChanged = true;
        }
        // Viewport and texture size follow the view's current width and height, so a resize takes
        // effect on the next frame.
        if (sizeChanged) {
            filter.getProgram().setTexSize(getWidth(), getHeight());
            sizeChanged = false;
            Logger.warn(TAG, "setTexSize on display Texture");
            GLES20.glViewport(0, 0, getWidth(), getHeight());
        }
        // Latches the newest camera image into textureId; it needs this thread's GL context
        // current, which the makeCurrent call above ensures.
        cameraTexture.updateTexImage();
        cameraTexture.getTransformMatrix(transformMatrix);
        filter.drawFrame(textureId, transformMatrix);
        // The camera frame's timestamp is passed on as the presentation time of the frame just
        // drawn.
        eglSurface.setPresentationTime(cameraTexture.getTimestamp());
        eglSurface.swapBuffers();
    }

    private void releaseGl() {
        // Resetting the last type makes a nonzero filter type be applied again on the next
        // context's first frame.
        lastFilterType = 0;
        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }
        if (filter != null) {
            filter.release();
            filter = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
        // prepareGl makes a new camera texture for the next surface.
        if (cameraTexture != null) {
            cameraTexture.release();
        }
        if (handlerThread != null) {
            // This runs on the handler thread itself, so the looper stops after the current
            // message returns.
            handlerThread.quit();
            handlerThread = null;
        }
    }

    @Override
    public void attachSurfaceListener() {
        this.setSurfaceTextureListener(surfaceListener);
    }

    /**
     * set beauty level.
     *
     * @param filterLevel the beauty level
     */
    public void setBeautyLevel(float filterLevel) {
        this.filterLevel = filterLevel;
        // Switches to the beauty filter type; drawFrame rebuilds the program when this or the
        // level differs from what it last applied.
        this.filterType = 16;
    }

    @Override
    public void setSizeListener(FilterSizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    @Override
    public void bindCamera(CameraDevice device, int previewWidth,
                           int previewHeight) throws IOException {
        // cameraTexture is created in prepareGl on the GL thread, so this must come after the
        // surface has appeared and that message has run.
        device.getCamera().setPreviewTexture(cameraTexture);
        Logger.debug(TAG,
                "onCameraOpen getSurfaceTexture():" + getSurfaceTexture().hashCode());
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        Logger.debug(TAG, "onFrameAvailable "
                + getSurfaceTexture().hashCode());
        // Frames arrive on some other thread; drawing is always queued onto the handler thread so
        // only that thread calls GL.
        HandlerUtils.sendEmpty(handler, MSG_DRAW_FRAME);
    }

    protected static class ViewHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep the view alive; if it has been
         * collected, the message is dropped.
         */
        private WeakReference<FilterTextureView> textureRef;

        public ViewHandler(Looper looper, FilterTextureView view) {
            super(looper);
            textureRef = new WeakReference<FilterTextureView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            FilterTextureView view = textureRef.get();
            if (view == null) {
                AVLog.warn("FilterHandler.handleMessage: view is null");
                return;
            }
            switch (what) {
                case MSG_CREATE_GL_CONTEXT:
                    view.prepareGl();
                    break;
                case MSG_DRAW_FRAME:
                    view.drawFrame();
                    break;
                case MSG_DESTROY_GL_CONTEXT:
                    view.releaseGl();
                    break;
                default:
                    throw new RuntimeException("Unexpected msg what=" + what);
            }
        }
    }

    /**
     * Message codes handled by ViewHandler; any other code makes handleMessage throw.
     */
    private static final int MSG_CREATE_GL_CONTEXT = 1;
    private static final int MSG_DRAW_FRAME = 2;
    private static final int MSG_DESTROY_GL_CONTEXT = 3;
}
