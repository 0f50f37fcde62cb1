package com.baidu.faceplay.facecore.camera;

import android.hardware.Camera;

import com.baidu.faceplay.common.cache.PooledBytes;

/**
 * Abstract camera device.
 *
 */
public interface CameraDevice {
    /**
     * Open camera device.
     *
     * @param cameraId the camera id.
     */
    void openCamera(int cameraId);

    /**
     * Close camera device.
     */
    void closeCamera();

    /**
     * Frees the device for good, unlike closeCamera.
     */
    void release();

    /**
     * Enable camera flash.
     */
    void enableFlash();

    /**
     * Disable camera flash.
     */
    void disableFlash();

    /**
     * Get camera id.
     *
     * @return the camera id.
     */
    int getCameraId();

    /**
     * Returns whether the camera preview is currently running.
     */
    boolean isPreviewing();

    boolean isFlashSupported();

    /**
     * Get whether the flash is on.
     *
     * @return true if the flash is on. false otherwise.
     */
    boolean isFlashOn();

    /**
     * Get preview width.
     *
     * @return preview width.
     */
    int getPreviewWidth();

    /**
     * Get preview height.
     *
     * @return preview height.
     */
    int getPreviewHeight();

    /**
     * Opens the camera of the given facing (0 front, 1 back) with a preview at most
     * maxPreviewHeight high, closing any camera already open.
     */
    void openCamera(int cameraFacing, int maxPreviewHeight);

    /**
     * Get the rotation to apply to preview frames before detection.
     *
     * @return frame rotation.
     */
    int getFrameRotation();

    /**
     * Returns the rotation used to display the preview.
     */
    int getDisplayOrientation();

    /**
     * Returns 1 when preview frames must be mirrored, 0 otherwise.
     */
    int getMirror();

    /**
     * Set the camera state listener.
     *
     * @param listener the camera state listener.
     */
    void setStateListener(CameraDevice.CameraStateListener listener);

    /**
     * Set the frame callback.
     *
     * @param frameCallback the frame callback.
     */
    void setFrameCallback(CameraDevice.FrameCallback frameCallback);

    /**
     * Returns the underlying platform camera, used here to attach the preview texture.
     */
    Camera getCamera();


    /**
     * Responsible for listening to the camera state.
     */
    interface CameraStateListener {
        /**
         * Called when camera is opened.
         *
         * @param device the CameraDevice.
         */
        void onCameraOpened(CameraDevice device);

        /**
         * Called when error happens.
         *
         * @param device    the CameraDevice.
         * @param errorCode the error code.
         * @param msg       the error msg.
         */
        void onCameraError(CameraDevice device, int errorCode, Object msg);
    }

    /**
     * Delivers each preview frame as pooled bytes; the receiver must release them so the pool can
     * reuse them.
     */
    interface FrameCallback {
        void onFrame(PooledBytes bytes, int width, int height, CameraDevice camera);
    }
}
