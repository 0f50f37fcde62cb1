/*
 * Records camera video with audio to an MP4 file through MediaRecorder and reports to a
 * RecordListener. setCamera stores the CameraDevice and prepares a recorder at once. start reuses
 * that recorder or prepares a new one, then starts capture. stop ends capture and always tears the
 * recorder down, so each start after a stop prepares a fresh recorder and output file. The camera
 * stays unlocked only while a recorder exists and is locked again on release.
 */
package com.baidu.faceplay.facecore.recorder2;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.baidu.faceplay.facecore.camera.CameraDevice;
import com.taldatec.common.log.Logger;

import java.io.File;

/**
 *
 * 处理录制相关
 */
public class VideoRecorder implements RecordSession {

    /**
     * Non-null from prepareRecorder until releaseRecorder; start, stop and releaseRecorder all
     * decide what to do by checking it.
     */
    private MediaRecorder recorder;
    private boolean recording;
    private RecordSession.RecordListener listener;
    /**
     * The file of the last prepared recorder, still given by getOutputFile once it is released.
     */
    private File outputFile;
    private int frameRate;
    private CameraDevice camera;

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Log.d("CameraRecorder", "onInfo what=" + what + " extra=" + extra);
        }
    };

    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Log.d("CameraRecorder", "onError what=" + what + " extra=" + extra);
        }
    };

    public VideoRecorder(int frameRate) {
        this.frameRate = frameRate;
    }


    private boolean prepareRecorder() {
        // Returns false without side effects if a recorder already exists, no camera is set, or
        // the preview is not running.
        if (recorder == null && camera != null && camera.isPreviewing()) {
            int width = camera.getPreviewWidth();
            int height = camera.getPreviewHeight();

            try {
                recorder = new MediaRecorder();
                recorder.setOnInfoListener(infoListener);
                recorder.setOnErrorListener(errorListener);

                // MediaRecorder can take over the camera only after it is unlocked;
                // releaseRecorder locks it again.
                camera.getCamera().unlock();
                recorder.setCamera(camera.getCamera());

                // MediaRecorder needs its sources set before the output format, and the format
                // before frame rate, size and encoders, so this order must be kept or the setters
                // throw.
                recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setVideoFrameRate(frameRate);
                recorder.setVideoSize(width, height);

                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

                // The bit rate is three times the pixel count, so 640 by 480 gives 921600.
                recorder.setVideoEncodingBitRate(3 * width * height);

                // App camera id 0 is the front camera (numerically CAMERA_FACING_BACK), which
                // gets 360 minus the display orientation (0 stays 0); the back camera gets it
                // unchanged, so a portrait 90 gives 270 for the front camera and 90 for the back one.
                int rotationDegrees = camera.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK ? (360 - camera.getDisplayOrientation()) % 360 : camera.getDisplayOrientation();
                rotationDegrees = Math.abs(rotationDegrees);
                Logger.log("CameraRecorder", "setOrientationHint=" + rotationDegrees);
                recorder.setOrientationHint(rotationDegrees);

                // Called after the recorder is created, so the file name carries the recorder's
                // hash code suffix.
                File out = getOutputFile();
                outputFile = out;
                if (out != null) {
                    recorder.setOutputFile(out.getPath());
                    recorder.prepare();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(this);
                }
            }
            // Reached after an exception or when there is no output file; drops the half-built
            // recorder and relocks the camera.
            releaseRecorder();
        }
        return false;
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
            if (camera.getCamera() != null) {
                camera.getCamera().lock();
            }
        }
    }

    /**
     * Set camera as video source.
     *
     * @param camera Camera should not be null.
     */
    public void setCamera(CameraDevice camera) {
        if (camera == null) {
            throw new IllegalArgumentException("camera cannot be null!");
        }
        this.camera = camera;

        // Prepare recorder
        prepareRecorder();
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public boolean isRecording() {
        return recording;
    }

    public void start() {
        // Does nothing if setCamera already prepared a recorder, otherwise builds one now; if
        // preparation fails, recorder stays null and nothing starts.
        prepareRecorder();
        if (recorder != null && !recording) {
            try {
                recorder.start();
                recording = true;
                if (listener != null) {
                    listener.onStarted(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(this);
                }
            }
        }
    }

    public void stop() {
        if (recorder != null && recording) {
            recording = false;
            try {
                recorder.stop();
                if (listener != null) {
                    listener.onStopped(this);
                }
            } catch (RuntimeException e) {
                // A stop before any frame was captured throws; the recorder is still released
                // below.
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(this);
                }
            }
        }
        // Runs even when not recording, so a prepared but unstarted recorder is released as well.
        releaseRecorder();
    }

    public void destroy() {
        // Stop recording first.
        stop();
        releaseRecorder();
    }

    @Override
    public File getOutputFile() {
        if (recorder == null && outputFile != null) {
            return outputFile;
        }
        String name = "temp_camera_video";
        // Without any recorder yet the name has no suffix; a hash code of 1234 gives
        // temp_camera_video_1234.mp4 in the external storage root.
        name += recorder != null ? "_" + recorder.hashCode() : "";
        name += ".mp4";

        return new File(Environment.getExternalStorageDirectory().getPath() + "/" + name);
    }

}
