/*
 * Drives a camera through the android.hardware.Camera API for a CameraPreview and streams preview
 * frames to a callback. openCamera records the facing and height limit and closes any open camera.
 * It then opens at once through onSizeChanged if the preview surface exists, or asks the preview
 * to call onSizeChanged later. onSizeChanged picks the device, sets orientation, torch, focus and
 * a 4:3 preview size, binds the preview, queues a pooled buffer and starts the preview. Each frame
 * is passed on and a fresh buffer queued. A one-permit semaphore keeps opening and releaseCamera
 * from overlapping, and torch changes close and reopen the camera.
 */
package com.baidu.faceplay.facecore.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import com.baidu.faceplay.common.cache.ByteArrayEntry;
import com.baidu.faceplay.common.cache.ByteArrayPool;
import com.baidu.faceplay.common.cache.PooledBytes;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.Preconditions;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class LegacyCamera implements FilterSizeListener, CameraDevice {

    /**
     * Cached hardware ids shared by all instances; findCamera fills them on a scan and reuses them
     * afterwards.
     */
    private static Integer frontCameraId, backCameraId;
    /**
     * One permit: onSizeChanged and releaseCamera each hold it for their whole body.
     */
    private Semaphore cameraLock = new Semaphore(1);

    private CameraPreview previewView;
    /**
     * Upper bound on preview height used by chooseVideoSize; each openCamera(facing, maxHeight)
     * call replaces it.
     */
    private int maxPreviewHeight = 640;
    /**
     * Requested facing in findCamera's 0/1 form; getCameraId returns it as is.
     */
    private int cameraFacing = 0;
    private CameraStateListener stateListener;
    private FrameCallback frameListener;
    private Activity activity;

    private PreviewSize previewSize;

    private int displayOrientation;
    private int previewRotation;
    /**
     * 1 for the front camera, 0 for the back; reported through getMirror.
     */
    private int mirrored;

    /**
     * Torch wanted on the next open; releaseCamera clears it through resetTorchState.
     */
    private boolean torchRequested;
    private boolean torchSupported;
    /**
     * True only after an open started the preview with the torch both requested and supported.
     */
    private boolean torchOn;

    private ByteArrayPool frameBufferPool;
    /**
     * Byte size of one preview frame; computed after the parameters are committed and reused for
     * every buffer queued later.
     */
    private int bufferSize;
    private Camera.Parameters parameters;
    private Camera camera;

    LegacyCamera(Activity activity, CameraPreview previewView) {
        Preconditions.checkNotNull(activity, "activity");
        Preconditions.checkNotNull(previewView, "previewView");
        this.activity = activity;
        this.previewView = previewView;
        this.frameBufferPool = new ByteArrayPool(4 * 1024 * 1024);
        this.previewView.setSizeListener(this);
    }


    private PreviewSize chooseVideoSize(List<Camera.Size> choices) {
        // Sorts a copy widest first, leaving the camera's list untouched.
        List<Camera.Size> sortedChoices = new LinkedList<>(choices);
        Collections.sort(sortedChoices, new Comparator<Camera.Size>() {
            private int compareSizes(Camera.Size size1, Camera.Size size2) {
                return size2.width - size1.width;
            }

            @Override
            public int compare(Camera.Size size1, Camera.Size size2) {
                return compareSizes(size1, size2);
            }
        });
        for (Camera.Size size : sortedChoices) {
            // Integer 4:3 test. 1280x960 passes since 960*4/3 = 1280, but a limit of 640 rejects
            // it, so the list 1920x1080, 1280x960, 640x480 yields 640x480.
            if (size.width == size.height * 4 / 3 && size.height <= maxPreviewHeight) {
                PreviewSize previewSize = new PreviewSize(size);
                previewSize.width = size.width;
                previewSize.height = size.height;
                return previewSize;
            }
        }
        Log.e("FaceCamera", "Couldn't find any suitable video size");
        // With no 4:3 size under the limit, falls back to the narrowest size.
        return new PreviewSize(sortedChoices.get(sortedChoices.size() - 1));
    }

    private void notifyError(int code, Object data) {
        if (stateListener != null) {
            stateListener.onCameraError(this, code, data);
        }
    }

    private void applyDisplayOrientation(Camera.CameraInfo cameraInfo, Camera camera) {
        Logger.d("FaceCamera", "Camera Orientation: " + cameraInfo.orientation);
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Logger.d("FaceCamera", "Window Rotation: " + degrees);
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera adds the window rotation, then mirrors. Sensor 270 at rotation 0 gives
            // (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90.
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
            // Frame rotation and mirror flag depend only on facing, not on window rotation;
            // FrameProcessor passes them to its detector.
            previewRotation = -90;
            mirrored = 1;
        } else { // back-facing
            // Back camera subtracts the window rotation and adds 360 to stay non-negative, so
            // sensor 90 at rotation 90 gives 0.
            result = (cameraInfo.orientation - degrees + 360) % 360;
            previewRotation = 90;
            mirrored = 0;
        }
        Logger.d("FaceCamera", "Display Orientation: " + result);
        camera.setDisplayOrientation(result);
        displayOrientation = result;
    }

    // Requested facing 0 selects the front camera, 1 the back camera.
    private Pair<Integer, Camera.CameraInfo> findCamera(
            int targetFacing) {
        Pair<Integer, Camera.CameraInfo> cameraResult = null;
        // Uses the cached id when one is known for the requested facing.
        if (targetFacing == 0
                && frontCameraId != null) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(frontCameraId, cameraInfo);
            cameraResult = new Pair<>(frontCameraId, cameraInfo);
        } else if (targetFacing == 1
                && backCameraId != null) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(backCameraId, cameraInfo);
            cameraResult = new Pair<>(backCameraId, cameraInfo);
        } else {
            // Otherwise scans every camera and caches the last id of each facing. A facing with no
            // match, or any value besides 0 or 1, returns null. onSizeChanged then throws
            // NullPointerException when unboxing the id and reports error code 1.
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraId = i;
                    if (targetFacing == 0) {
                        cameraResult = new Pair<>(frontCameraId, cameraInfo);
                    }
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = i;
                    if (targetFacing == 1) {
                        cameraResult = new Pair<>(backCameraId, cameraInfo);
                    }
                }
            }
        }
        return cameraResult;
    }

    private void notifyOpened() {
        if (stateListener != null) {
            stateListener.onCameraOpened(this);
        }
    }

    private void resetTorchState() {
        torchRequested = false;
        torchSupported = false;
        torchOn = false;
    }

    /**
     * Reopens with the last facing and height limit; enableFlash and disableFlash rely on this.
     */
    public void restartPreview() {
        openCamera(cameraFacing, maxPreviewHeight);
    }

    @Override
    public void openCamera(int facing) {
        openCamera(facing, maxPreviewHeight);
    }

    @Override
    public void openCamera(int cameraFacing, int maxPreviewHeight) {
        this.cameraFacing = cameraFacing;
        this.maxPreviewHeight = maxPreviewHeight;
        // Closes first so the open below creates a new camera instead of returning early on the
        // old one.
        if (camera != null) {
            closeCamera();
        }
        // Opens now if the surface exists; otherwise the preview is asked to call onSizeChanged
        // once it has one.
        if (previewView.isAvailable()) {
            onSizeChanged(previewView.getWidth(), previewView.getHeight());
        } else {
            previewView.attachSurfaceListener();
        }
    }

    @Override
    public void setStateListener(CameraDevice.CameraStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setFrameCallback(FrameCallback callback) {
        this.frameListener = callback;
    }

    @Override
    public void closeCamera() {
        releaseCamera();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        boolean locked = false;
        try {
            Log.d("FaceCamera", "tryAcquire");
            // Waits up to 2.5 seconds. The timeout exception is caught below as a RuntimeException
            // and reported as error code 2.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            locked = true;
            // An already open camera is kept, and the finally block still returns the permit.
            if (camera != null) {
                return;
            }
            final Pair<Integer, Camera.CameraInfo> cameraResult = findCamera(cameraFacing);
            int cameraId = cameraResult.first;
            final Camera.CameraInfo cameraInfo = cameraResult.second;
            camera = Camera.open(cameraId);
            parameters = camera.getParameters();
            applyDisplayOrientation(cameraInfo, camera);
            // torchSupported stays false, as left by resetTorchState or the initial value, when
            // the device lists no flash modes.
            if (parameters.getSupportedFlashModes() != null) {
                torchSupported = parameters.getSupportedFlashModes()
                        .contains(Camera.Parameters.FLASH_MODE_TORCH);
            }
            if (torchSupported) {
                if (torchRequested) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
            }
            if (parameters.isAutoWhiteBalanceLockSupported()) {
                Logger.d("FaceCamera", "Auto white balance is supported");
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }

            List<String> focusModes = parameters.getSupportedFocusModes();

            // Prefers continuous-video focus, then auto; with neither, the camera's default mode
            // stays.
            if (focusModes != null
                    && focusModes
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes != null
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else {
                Logger.i("FaceCamera", "Camera does not support autofocus");
            }
            List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
            previewSize = chooseVideoSize(sizeList);
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            // The width and height arguments appear only in this log; the preview size comes from
            // the camera's own list.
            Log.d("FaceCamera", "openCamera width=" + width + " height=" + height +
                    " previewSize=" + previewSize.width + "x" + previewSize.height);

            // The preview view attaches its surface and adapts its shape to the chosen size before
            // the parameters are committed and preview starts.
            previewView.bindCamera(this, previewSize.width, previewSize.height);

            Logger.d("FaceCamera", "getSupportedPreviewFormats=" + camera.getParameters().getSupportedPreviewFormats());

            camera.setParameters(parameters);
            camera.setPreviewCallbackWithBuffer(previewCallback);
            camera.setErrorCallback(errorCallback);

            Camera.Parameters params = camera.getParameters();
            int format = params.getPreviewFormat();
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            // Buffer size follows the committed format: 640x480 at 12 bits per pixel, as for NV21,
            // is 640*480*12/8 = 460800 bytes.
            bufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(format) / 8;
            PooledBytes initBuffer = frameBufferPool.obtain(bufferSize);
            // Only one buffer is queued up front; previewCallback queues a replacement after each
            // frame.
            camera.addCallbackBuffer(initBuffer.getBytes());
            camera.startPreview();
            if (torchSupported) {
                torchOn = torchRequested;
            }
            notifyOpened();
        } catch (NullPointerException e) {
            e.printStackTrace();
            notifyError(1, e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            notifyError(2, e);
        } catch (InterruptedException e) {
            // An interrupted wait is rethrown rather than reported.
            throw new RuntimeException("Interrupted while trying to lock camera opening.");
        } catch (IOException e) {
            e.printStackTrace();
            notifyError(2, e);
        } finally {
            // Gives back only a permit it took; a timed-out or interrupted wait took none.
            if (locked) {
                cameraLock.release();
            }
        }
    }

    @Override
    public void enableFlash() {
        // closeCamera resets torchRequested, so the flag is set after closing and before
        // reopening.
        if (camera != null && torchSupported && !torchOn) {
            closeCamera();
            torchRequested = true;
            restartPreview();
        } else {
            Log.w("FaceCamera", "Cannot open flash!");
        }
    }

    @Override
    public void disableFlash() {
        // Same close, set, reopen order as enableFlash.
        if (camera != null && torchSupported && torchOn) {
            closeCamera();
            torchRequested = false;
            restartPreview();
        } else {
            Log.w("FaceCamera", "Cannot close flash!");
        }
    }

    @Override
    public void release() {
        closeCamera();
        activity = null;
        frameListener = null;
        stateListener = null;
    }

    @Override
    public int getCameraId() {
        // Returns the requested facing, not the hardware camera index.
        return cameraFacing;
    }

    @Override
    public boolean isPreviewing() {
        return camera != null;
    }

    @Override
    public boolean isFlashSupported() {
        return torchSupported;
    }

    @Override
    public boolean isFlashOn() {
        return torchOn;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    @Override
    public int getPreviewWidth() {
        return previewSize != null ? previewSize.width : 0;
    }

    @Override
    public int getPreviewHeight() {
        return previewSize != null ? previewSize.height : 0;
    }

    @Override
    public int getFrameRotation() {
        return previewRotation;
    }

    @Override
    public int getMirror() {
        return mirrored;
    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    public void releaseCamera() {
        boolean locked = false;
        try {
            // Blocks without a timeout until any open in progress finishes, unlike onSizeChanged.
            cameraLock.acquire();
            locked = true;

            // Torch flags are cleared even when no camera is open.
            resetTorchState();
            if (camera != null) {
                // Stops the preview and detaches every surface and callback before releasing the
                // handle.
                camera.stopPreview();
                camera.setPreviewTexture(null);
                camera.setPreviewCallbackWithBuffer(null);
                camera.setPreviewCallback(null);
                camera.setPreviewDisplay(null);
                camera.setErrorCallback(null);
                camera.release();
                camera = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } catch (IOException e) {
            e.printStackTrace();
            notifyError(2, e);
        } finally {
            if (locked) {
                cameraLock.release();
            }
        }
    }

    /**
     * 摄像头返回的帧数据回调
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] bytes, Camera previewCamera) {
            if (frameListener != null) {
                // Each frame's array is wrapped with its pool so the receiver can return it with
                // release(), as FrameProcessor does for superseded frames.
                frameListener.onFrame(new ByteArrayEntry(frameBufferPool, bytes),
                        previewSize.width, previewSize.height, LegacyCamera.this);
            }
            // Queues a fresh pooled buffer of bufferSize so the camera has one for the next frame,
            // even with no frame listener set.
            previewCamera.addCallbackBuffer(frameBufferPool.obtain(bufferSize).getBytes());
        }
    };

    private Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        @Override
        public void onError(int error, Camera camera) {
            Logger.d("FaceCamera", "ErrorCallback error=" + error);
            if (stateListener != null) {
                // Forwards the camera's error code with no data object.
                stateListener.onCameraError(LegacyCamera.this, error, null);
            }
        }
    };
}
