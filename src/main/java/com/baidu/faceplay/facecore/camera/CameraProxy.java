/*
 * Forwards each CameraDevice call unchanged to one delegate chosen at construction, so callers
 * depend only on the interface. On every SDK level the constructor builds a LegacyCamera over the
 * given activity and preview view. Open camera, torch flags and preview size therefore live in
 * that delegate, and each getter here reports them directly.
 */
package com.baidu.faceplay.facecore.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;

public class CameraProxy implements CameraDevice {

    /**
     * Assigned only in the constructor; release() forwards to it but leaves this reference in
     * place.
     */
    private CameraDevice delegate;

    /**
     * The LegacyCamera constructor rejects a null activity or preview view and registers itself as
     * the view's size listener, so building the proxy already links the view to the camera.
     */
    public CameraProxy(Activity activity, CameraPreview previewView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            delegate = new LegacyCamera(activity, previewView);
        } else {
            delegate = new LegacyCamera(activity, previewView);
        }
    }

    @Override
    public void openCamera(int cameraFacing) {
        delegate.openCamera(cameraFacing);
    }

    @Override
    public void openCamera(int cameraFacing, int maxPreviewHeight) {
        delegate.openCamera(cameraFacing, maxPreviewHeight);
    }

    @Override
    public void setStateListener(CameraStateListener listener) {
        delegate.setStateListener(listener);
    }

    @Override
    public void setFrameCallback(FrameCallback callback) {
        delegate.setFrameCallback(callback);
    }

    @Override
    public void closeCamera() {
        delegate.closeCamera();
    }

    @Override
    public void enableFlash() {
        delegate.enableFlash();
    }

    @Override
    public void disableFlash() {
        delegate.disableFlash();
    }

    @Override
    public void release() {
        delegate.release();
    }

    @Override
    public int getCameraId() {
        return delegate.getCameraId();
    }

    @Override
    public boolean isPreviewing() {
        return delegate.isPreviewing();
    }

    @Override
    public boolean isFlashSupported() {
        return delegate.isFlashSupported();
    }

    @Override
    public boolean isFlashOn() {
        return delegate.isFlashOn();
    }

    @Override
    public int getDisplayOrientation() {
        return delegate.getDisplayOrientation();
    }

    @Override
    public int getPreviewWidth() {
        return delegate.getPreviewWidth();
    }

    @Override
    public int getPreviewHeight() {
        return delegate.getPreviewHeight();
    }

    @Override
    public int getFrameRotation() {
        return delegate.getFrameRotation();
    }

    @Override
    public int getMirror() {
        return delegate.getMirror();
    }

    @Override
    public Camera getCamera() {
        return delegate.getCamera();
    }
}
