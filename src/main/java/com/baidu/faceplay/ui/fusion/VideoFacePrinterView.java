/*
 * Decodes a video file frame by frame, runs face detection on each frame, shows the drawn frame in
 * an ImageView and writes one landmark record per frame to a landmark file. setVideoInfo builds
 * the MediaPipeline with a DecodeListener. When rendering starts, the listener reads the video
 * size and opens the LandmarkFile. Each decoded frame goes to FrameDetector, which displays it and
 * appends either the detected landmarks or the blank set. When rendering ends, the header is
 * written with writeSuccess and the file is closed.
 */
package com.baidu.faceplay.ui.fusion;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.faceplay.common.cache.ByteArrayEntry;
import com.baidu.faceplay.common.cache.ByteArrayPool;
import com.baidu.faceplay.facecore.frame.DetectFrameProcessor;
import com.baidu.faceplay.facecore.frame.LandmarkFile;
import com.baidu.faceplay.facecore.recorder.MediaPipeline;
import com.baidu.faceplay.facecore.recorder.codec.CodecCallback;
import com.baidu.faceplay.facecore.recorder.codec.ImageFrameListener;
import com.baidu.faceplay.facecore.util2.FpsCounter;
import com.baidu.faceplay.facecore.util2.StepTimer;
import com.baidu.faceplay.facecore.utils.ImageUtils;
import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.idl.facesdk.FaceInfo;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;

public class VideoFacePrinterView extends RelativeLayout {
    private TextView cameraInfoText;
    private MediaPipeline videoDecoder;
    private ByteArrayPool bitmapPool;
    private ImageView previewImage;
    private DecodeListener decodeListener;

    private int aspectWidth = 0;
    private int aspectHeight = 0;

    /**
     * The video size is read in onRenderStart and passed to the detector with every frame;
     * frameIndex counts the frames since the last start.
     */
    private int frameWidth;
    private int frameHeight;
    private int frameIndex;
    private FrameDetector frameDetector;
    /**
     * Created for each run in onRenderStart and closed either at render end or in stop.
     */
    private LandmarkFile faceMarkWriter;
    private final StepTimer timer = new StepTimer();

    /**
     * 记录是否曾经出现过写入特征失败
     */
    private boolean writeSuccess = true;

    /**
     * 如果未检测到人脸，则标记为-1
     */
    private final int blankLandmarks[] = new int[144];

    public VideoFacePrinterView(Context context) {
        super(context);
        init(context);
    }

    public VideoFacePrinterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoFacePrinterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoFacePrinterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void tickFps() {
        fpsCounter.onFrame();
    }

    public void resume() {
        // Does nothing before setVideoInfo has created a pipeline.
        if (videoDecoder != null) {
            videoDecoder.togglePause();
        }
    }

    public void setAspectRatio(int x, int y) {
        if (x < 0 || y < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        Log.d(TAG, "setAspectRatio=" + x + ":" + y);
        aspectWidth = x;
        aspectHeight = y;
        requestLayout();
    }

    public void init(Context context) {
        final int bitmapCacheByteSize = 4 * 1024 * 1024;
        bitmapPool = new ByteArrayPool(bitmapCacheByteSize);
        frameDetector = new FrameDetector(getContext());
        timer.setLogEnabled(true);

        // Filled once here and never changed afterwards, so every frame without a face writes the
        // same record.
        for (int i = 0; i < blankLandmarks.length; i++) {
            blankLandmarks[i] = -1;
        }
    }

    public void pause() {
        if (videoDecoder != null) {
            videoDecoder.flush();
        }
    }

    public void stop() {
        pause();

        // A stopped run never reaches onRenderEnd, so its landmark file is closed here once the
        // decoding thread has ended.
        if (videoDecoder != null) {
            videoDecoder.release();
        }
        if (faceMarkWriter != null) {
            faceMarkWriter.close();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        cameraInfoText = (TextView) findViewById(R.id.camera_info);
        previewImage = (ImageView) findViewById(R.id.fusion_preview);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY && width > 0) {
            // With an exact width, derive the height from the aspect ratio
            int calculatedHeight = (int) ((float) width * aspectHeight / aspectWidth + .5);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private VideoSource videoInfo;

    /**
     * New info first stops any current pipeline and closes its landmark file. A null source or an
     * empty path creates nothing, and an IOException is printed and swallowed.
     */
    public void setVideoInfo(VideoSource videoInfo) {
        this.videoInfo = videoInfo;
        if (videoDecoder != null) {
            stop();
        }
        if (this.videoInfo != null && !TextUtils.isEmpty(this.videoInfo.videoPath)) {
            try {
                decodeListener = new DecodeListener(getContext());
                videoDecoder = new MediaPipeline(this.videoInfo.videoPath, decodeListener, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Bitmap frameBitmap;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (frameBitmap != null) {
                previewImage.setImageBitmap(frameBitmap);
            }
        }
    };

    private FpsCounter fpsCounter = new FpsCounter() {
        @Override
        protected void onFpsUpdated(int fps) {
            // Progress is the position as a percentage of the duration, for example 3000 * 100 /
            // 12000 = 25.
            int progress = (int) (videoDecoder.getPositionMs() * 100L / videoDecoder.getDurationMs());
            cameraInfoText.setText("Fps: " + fps + ", Frame: " + frameIndex + ", Progress" + progress + "%");
        }
    };

    /**
     * Hooks the drawing of each detected frame: it publishes the bitmap for the main thread, then
     * appends exactly one landmark record, real or blank, so the file's record count matches the
     * number of frames drawn.
     */
    private class FrameDetector extends DetectFrameProcessor {

        public FrameDetector(Context context) {
            super(context);
        }

        @Override
        protected Bitmap drawFrame(int[] pixels, int width, int height,
                FaceInfo faceInfo, Object captureObj) {
            Bitmap bitmap = super.drawFrame(pixels, width, height, faceInfo, captureObj);
            // frameBitmap is shared with refreshRunnable, which shows whichever bitmap is current
            // when it runs.
            frameBitmap = bitmap;
            ThreadUtils.runOnMain(refreshRunnable);

            if (faceInfo != null) {
                Log.d(TAG, String.valueOf(frameIndex) + ": Face detected!");
                try {
                    faceMarkWriter.appendLandmarks(faceInfo.landmarks);
                } catch (IOException e) {
                    e.printStackTrace();
                    writeSuccess = false;
                }
            } else {
                Log.d(TAG, String.valueOf(frameIndex) + ": Face not detected!");
                try {
                    faceMarkWriter.appendLandmarks(blankLandmarks);
                } catch (IOException e) {
                    e.printStackTrace();
                    writeSuccess = false;
                }
            }

            return bitmap;
        }
    }

    public class DecodeListener extends CodecCallback implements ImageFrameListener {
        private Context context;

        public DecodeListener(Context context) {
            this.context = context;
        }

        @Override
        public void onFrame(MediaCodec.BufferInfo info, Image image) {
            tickFps();
            // Each decoded Image is copied into an NV21 byte array wrapped in a ByteArrayEntry,
            // and frameIndex is increased before detection, so the first frame counts as 1.
            byte[] pixelBuffer = ImageUtils.toYuvBytes(image, ImageUtils.COLOR_FORMAT_NV21);
            ByteArrayEntry frame = new ByteArrayEntry(pixelBuffer);
            frameIndex++;
            frameDetector.onFrame(frame, frameWidth, frameHeight, info);
        }

        @Override
        public void onRenderStart() {
            frameWidth = videoDecoder.getVideoFormat().width;
            frameHeight = videoDecoder.getVideoFormat().height;
            frameIndex = 0;
            faceMarkWriter = new LandmarkFile(new File(videoInfo.landmarksPath), videoInfo.id);
            // The toast is posted with runOnMain so it is shown from the main thread, whatever
            // thread calls this.
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "开始分析视频...", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onRenderEnd() {
            Logger.info(TAG, "FaceMarksFile writeSuccess: " + writeSuccess);
            // The header is written only after all frames because it records whether every append
            // succeeded.
            faceMarkWriter.writeHeader(writeSuccess);
            faceMarkWriter.close();
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    // The final text shows the total frame count of the run.
                    cameraInfoText.setText("Process Fps: 0 Frame: " + frameIndex);
                    if(writeSuccess) {
                        Toast.makeText(context, "已生成特征文件: " + videoInfo.landmarksPath, Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(context, "生成特征文件失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private static final String TAG = "VideoFacePrinterView";
}
