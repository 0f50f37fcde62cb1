package com.baidu.faceplay.facecore.camera;

import java.io.IOException;

/**
 * Interface for camera preview views.
 *
 */
public interface CameraPreview {
    /**
     * Preview view size in pixels, as passed to the size listener.
     */
    int getWidth();

    int getHeight();

    /**
     * Reports whether the view's surface is ready to draw into.
     */
    boolean isAvailable();

    void attachSurfaceListener();

    /**
     * The listener is required before the surface becomes available.
     */
    void setSizeListener(FilterSizeListener sizeListener);

    /**
     * Bind the {@link CameraDevice} to the CameraPreview.
     *
     * @param camera        The {@link CameraDevice}
     * @param previewWidth  The preview width.
     * @param previewHeight The preview height.
     * @throws IOException if the preview texture cannot be set
     */
    void bindCamera(CameraDevice camera, int previewWidth,
                    int previewHeight) throws IOException;
}
