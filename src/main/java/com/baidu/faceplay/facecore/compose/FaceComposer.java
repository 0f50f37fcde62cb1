/*
 * Re-encodes a video frame by frame through a face-drawing processor and saves the result as an
 * MP4 with a JPEG thumbnail. setVideoSource picks the output paths and builds a MediaPipeline that
 * decodes video onto a GLRenderer surface and passes audio samples to EncodedSampleSink; start()
 * runs it. When decoding starts, the encoder is built from the source's formats. Each frame is
 * read back from the GL surface, given landmarks (stored or detected) by FaceFrameProcessor,
 * converted to YUV and written to the encoder, with frameIndex shared between the frame sink and
 * the processor. Listener events are always posted to the main thread.
 */
package com.baidu.faceplay.facecore.compose;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.faceplay.app.AppDirs;
import com.baidu.faceplay.common.cache.ByteArrayPool;
import com.baidu.faceplay.common.cache.PooledBytes;
import com.baidu.faceplay.common.view.widget.AspectImageView;
import com.baidu.faceplay.facecore.recorder.codec.ByteBufferFrameListener;
import com.baidu.faceplay.facecore.recorder.codec.CodecCallback;
import com.baidu.faceplay.facecore.encode.GLRenderer;
import com.baidu.faceplay.facecore.frame.FaceDrawProcessor;
import com.baidu.faceplay.facecore.frame.LandmarksReader;
import com.baidu.faceplay.facecore.util2.FpsCounter;
import com.baidu.faceplay.facecore.util2.StepTimer;
import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.faceplay.facecore.recorder.EncoderConfig;
import com.baidu.faceplay.facecore.recorder.MediaComposer;
import com.baidu.faceplay.facecore.recorder.MediaFormatInfo;
import com.baidu.faceplay.facecore.recorder.MediaPipeline;
import com.baidu.faceplay.facecore.recorder.OnStartListener;
import com.baidu.faceplay.facecore.recorder.OnStopListener;
import com.baidu.faceplay.facecore.template.FuseRequest;
import com.baidu.faceplay.facecore.utils.ColorConv;
import com.baidu.faceplay.ui.drawer.collect.model.FaceVideoItem;
import com.baidu.faceplay.ui.photo.helper.PhotoHelper;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.baidu.idl.facesdk.FaceInfo;
import com.fantasy.fancyu.R;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FaceComposer {

    /**
     * Output item whose video and thumbnail paths, key, name and creation time are filled by
     * prepareOutputFiles before any frame is written.
     */
    private FaceVideoItem                       outputVideo;
    /**
     * GL renderer whose surface receives the decoded video; each frame's pixels are read back from
     * it in DecodedFrameSink.onFrame.
     */
    private GLRenderer surfaceSource;
    private AspectImageView                     previewImage;
    private TextView                            infoTextView;
    private volatile Bitmap                     previewBitmap;
    /**
     * Every call to it is posted to the main thread, and each call site checks it for null, so it
     * may be left unset.
     */
    private ComposeListener                     listener;
    private final StepTimer                     timer = new StepTimer();

    private VideoSource composeRequest;
    private MediaPipeline                       videoDecoder;
    /**
     * Created in the decoder's start callback and set to null in its stop callback; frame and
     * audio sinks write into it between those two points.
     */
    private MediaComposer videoEncoder;
    private Context context;
    private ByteBuffer                          rgbaBuffer;

    /**
     * Frame size from the decoder format; DecodedFrameSink pads videoHeight up to a multiple of
     * 16, so it can exceed the source height.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Written on the decoding side and read in detectFace to pick the stored landmarks for the
     * current frame, hence volatile.
     */
    private volatile int                        frameIndex = -1;

    private PhotoInfo                           sourcePhoto;

    private int decoderColorFormat;
    /**
     * Color format the encoder chose; drawFrame converts each ARGB frame into this YUV layout.
     */
    private int encoderColorFormat;
    /**
     * Reader for stored per-frame landmarks; null means faces are detected on each frame instead.
     */
    private LandmarksReader faceMarks;
    /**
     * Set on the first frame that reaches drawFrame, so only that frame is saved as the thumbnail.
     */
    private boolean                             firstFrameSent;
    private FaceDrawProcessor                   faceProcessor;

    private OnStartListener encoderCallback = new OnStartListener() {
        @Override
        public void onStart() {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStart();
                        // Progress is the position as a percentage of the duration; e.g. 3000 of
                        // 12000 gives 25. A duration of 0 would divide by zero.
                        int progress = (int) (videoDecoder.getPositionMs() * 100L / videoDecoder
                                .getDurationMs());
                        listener.onProgress(progress);
                    }
                    scheduleProgressPoll();
                }
            });

            try {
                // The encoder is built here, after the listener callbacks have been posted, and
                // its color format is kept for drawFrame's YUV conversion.
                videoEncoder = new MediaComposer(buildEncoderConfig(videoDecoder));
                encoderColorFormat = videoEncoder.getVideoFormat().colorFormat;
                Logger.info("FaceCompose", "AVComposer constructed, encoder color format: "
                        + encoderColorFormat);
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                // Without an encoder nothing can be written (a source without audio has no valid
                // format either): decoding stops and the failure is reported like a failed frame.
                videoDecoder.stop();
                notifyFailed(e);
            }
        }
    };

    private OnStopListener muxerCallback = new OnStopListener() {

        @Override
        public void onStop() {
            if (videoEncoder != null) {
                // signalEnd is sent before cancel, and the field is cleared so that release() does
                // not cancel the encoder again.
                videoEncoder.signalEnd();
                videoEncoder.cancel();
                videoEncoder = null;
            }
            // Marks the output as complete, so release() keeps the video and thumbnail instead of
            // deleting them.
            finished = true;

            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProgress(100);
                        // Error code 0 with the output item is the success case; failures come
                        // through notifyFailed with code 1 and no item.
                        listener.onFinish(outputVideo, 0, null);
                    }
                }
            });
        }
    };

    private Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            if (videoDecoder != null && videoDecoder.isDecoding()) {
                if (listener != null) {
                    int progress = (int) (videoDecoder.getPositionMs() * 100L / videoDecoder
                            .getDurationMs());
                    listener.onProgress(progress);
                }
                // Reschedules itself every 800 ms only while the decoder is still decoding, so
                // polling stops on its own.
                ThreadUtils.runOnMainDelayed(this, 800L);
            }
        }
    };
    private volatile boolean                    finished;
    private ByteArrayPool                       bitmapPool;

    private Runnable                            previewUpdater = new Runnable() {
        @Override
        public void run() {
            tickDrawFps();
            if (previewBitmap != null) {
                previewImage.setImageBitmap(previewBitmap);
            }
        }
    };

    // debugging fps methods
    private boolean                             showFps;
    /**
     * These counters only tick when showFps is true; initViews sets it false and hides the info
     * view, so by default they never update it.
     */
    private FpsCounter                          processFpsCounter = new FpsCounter() {
        @Override
        protected void onFpsUpdated(final int fps) {
            infoTextView.setText("Process Fps: " + fps + " Draw Fps: " + drawFpsCounter.fps);
        }
    };
    private FpsCounter                          drawFpsCounter = new FpsCounter() {
        @Override
        protected void onFpsUpdated(final int fps) {
            infoTextView.setText("Process Fps: " + processFpsCounter.fps + " Draw Fps: " + fps);
        }
    };

    /**
     * Throws IllegalStateException when either track's format is invalid; encoderCallback catches
     * it and fails the compose.
     */
    private EncoderConfig buildEncoderConfig(MediaPipeline videoDecoder) {
        MediaFormatInfo videoFormat = videoDecoder.getVideoFormat();
        MediaFormatInfo audioFormat = videoDecoder.getAudioFormat();
        if (!videoFormat.valid || !audioFormat.valid) {
            throw new IllegalStateException("cannot get valid video or audio format info");
        }

        // Height is rounded up to a multiple of 16, e.g. 1080 gives 1080 + (16 - 8) = 1088, the
        // same rounding DecodedFrameSink.onRenderStart applies. The encoder size therefore matches
        // the GL read-back size. Width is kept as is.
        int height = videoFormat.height;
        if (height % 16 != 0) {
            height += 16 - height % 16;
            Logger.info("createSessionConfig height=" + videoFormat.height + " api21_h=" + height);
        }

        return new EncoderConfig.Builder(outputVideo.originPath)
                .setSize(videoFormat.width, height)
                .setBitRate(videoFormat.bitRate)
                .setFrameRate(videoFormat.frameRate)
                .setChannelCount(audioFormat.channelCount)
                .setSampleRate(audioFormat.sampleRate)
                .setAudioBitRate(audioFormat.bitRate)
                .build();
    }

    /**
     * The context must be an Activity whose layout contains preview_image and info_text_view,
     * since initViews casts it and looks both views up; frame buffers come from a 6 MB pool.
     */
    public FaceComposer(Context ctx) {
        context = ctx;
        bitmapPool = new ByteArrayPool(6 * 1024 * 1024);
        faceProcessor = new FaceFrameProcessor(context);

        timer.setLogEnabled(true);

        outputVideo = new FaceVideoItem();
        initViews();
    }

    private void saveThumbnail(int[] frameData, int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(frameData, 0, width, 0, 0, width, height);
        PhotoHelper.saveBitmap(bmp, outputVideo.thumbPath);
    }

	private class FaceFrameProcessor extends FaceDrawProcessor {
		/**
		 * One FaceInfo is reused for every frame that has stored landmarks; only its landmarks
		 * array is replaced per call.
		 */
		private FaceInfo defaultFaceInfo = new FaceInfo(0, 0, 0, 0, 0.0F, 0, null);

		public FaceFrameProcessor(Context context) {
			super(context);
		}

		@Override
		protected Bitmap drawFrame(int[] data, int width, int height,
				FaceInfo faceInfo, Object extra) {
			if (!firstFrameSent) {
				firstFrameSent = true;
				saveThumbnail(data, width, height);
			}

			MediaCodec.BufferInfo bufferInfo = (MediaCodec.BufferInfo) extra;
			// The YUV bytes come from bitmapPool and are released only after writeVideo returns.
			PooledBytes videoFrame = ColorConv.argbToYuv(data,
					width, height, encoderColorFormat, bitmapPool);
			// The decoder's BufferInfo for this frame is reused, so the encoded frame keeps the
			// source frame's timing.
			videoEncoder.writeVideo(videoFrame.getBytes(), bufferInfo);
			videoFrame.release();

			// No bitmap is returned; frames go only to the encoder.
			return null;
		}

		@Override
		protected FaceInfo detectFace(int[] frameData, int width, int height) {
			FaceInfo faceInfo = null;
			// With stored landmarks, a frame that has none gets a null FaceInfo and is not
			// detected; detection runs only when no landmarks file is in use.
			if (faceMarks != null) {
				int[] landmarks = faceMarks.getLandmarks(frameIndex);
				if (landmarks != null) {
					defaultFaceInfo.landmarks = landmarks;
					faceInfo = defaultFaceInfo;
				}
			} else {
				faceInfo = super.detectFace(frameData, width, height);
			}

			return faceInfo;
		}

		/**
		 * Rotation and mirror are ignored; the read-back bytes are converted to ARGB as they are.
		 */
		@Override
		protected void convertYuv(byte[] frameBuffer, int[] colors, int width,
				int height, int rotation, int mirror) {
			// don't rotate or flip
			ColorConv.bytesToArgb(frameBuffer, colors, width, height);
		}
	}

    /**
     * For "clip.mov" at time T this yields "clip-T.mp4" and "clip-T-thumb.jpg" in the facevideo
     * folder. Both names share one timestamp so they pair up.
     */
    private void prepareOutputFiles() {
        String originName = new File(composeRequest.videoPath).getName();
        int offset = originName.lastIndexOf(".");
        // A name with no dot, or only a leading one, is used whole, e.g. ".mov" gives
        // ".mov-T.mp4".
        offset = offset <= 0 ? originName.length() : offset;

        final long currentTime = System.currentTimeMillis();

        String newName = originName.substring(0, offset) + "-"  + currentTime + ".mp4";
        Logger.debug("FaceCompose", "originName=" + originName + " newName=" + newName);

        File videoFolder = new File(AppDirs.getRootChildPath("facevideo"));
        if (!videoFolder.exists()) {
            videoFolder.mkdirs();
        }

        File targetFile = new File(videoFolder, newName);
        outputVideo.originPath = targetFile.getAbsolutePath();

        // prepare thumbnail path
        String thumbName = originName.substring(0, offset) + "-"  + currentTime + "-thumb.jpg";
        File thumbFile = new File(videoFolder, thumbName);
        outputVideo.thumbPath = thumbFile.getAbsolutePath();
        outputVideo.thumbUri = Uri.fromFile(thumbFile);

        // the final 'key' is set from updated source path
        outputVideo.key = outputVideo.originPath;
        outputVideo.name = composeRequest.name;
        outputVideo.createTime = currentTime;
    }

    private void scheduleProgressPoll() {
        ThreadUtils.runOnMainDelayed(progressPoller, 800L);
    }

    private void initViews() {
        Activity activity = (Activity) context;
        previewImage = (AspectImageView) activity.findViewById(R.id.preview_image);
        infoTextView = (TextView) activity.findViewById(R.id.info_text_view);

        // The preview view is fixed to a 4:3 aspect ratio.
        previewImage.setAspectRatio(4, 3);

        showFps = false;
        infoTextView.setVisibility(showFps ? View.VISIBLE : View.GONE);
    }

    private void tickProcessFps() {
        if (showFps) {
            processFpsCounter.onFrame();
        }
    }

    private void tickDrawFps() {
        if (showFps) {
            drawFpsCounter.onFrame();
        }
    }

    /**
     * Reports a failed compose, error code 1 with the exception, on the main thread.
     */
    private void notifyFailed(final Exception e) {
        ThreadUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFinish(null, 1, e);
                }
            }
        });
    }

    public interface ComposeListener {

        void onStart();

        void onProgress(int progress);

        void onFinish(final FaceVideoItem videoItem, int errCode, final Exception e);

    }

    /**
     * Starts decoding the source set by setVideoSource, and with it the composing.
     */
    public void start() {
        if (videoDecoder != null) {
            videoDecoder.start();
        }
    }

    /**
     * The same call pauses and resumes, since it toggles the decoder's state.
     */
    public void pause() {
        if (videoDecoder != null) {
            videoDecoder.togglePause();
        }
    }

    /**
     * 设置回调监听器
     */
    public void setListener(ComposeListener listener) {
        this.listener = listener;
    }

    /**
     * 设置输入视频
     */
    public void setVideoSource(VideoSource sourceVideo) {
        composeRequest = sourceVideo;
        // Cleared first so that landmarks from a previous source never apply to this one.
        faceMarks = null;

        if (videoDecoder != null) {
            // Any previous pipeline is stopped before it is replaced.
            videoDecoder.stop();
        }

        // Only a source with a non-empty video path gets output files and a new pipeline.
        if (composeRequest != null &&
                !TextUtils.isEmpty(composeRequest.videoPath)) {
            prepareOutputFiles();

            if (!TextUtils.isEmpty(composeRequest.landmarksPath)) {
                LandmarksReader landmarksReader = new LandmarksReader(
                        composeRequest.landmarksPath, composeRequest.id);
                // A reader without landmarks is dropped, which falls back to per-frame face
                // detection.
                if (landmarksReader.hasLandmarks()) {
                    Logger.debug("FaceCompose", "FaceMarks has valid Landmarks");
                    faceMarks = landmarksReader;
                } else {
                    Logger.debug("FaceCompose", "FaceMarks has no Landmarks, set mFaceMarks as null");
                }
            }

            try {
                EncodedSampleSink sampleSink = new EncodedSampleSink();
                surfaceSource = new GLRenderer();
                DecodedFrameSink frameSink = new DecodedFrameSink();

                // Decoded video goes to the GL surface and is reported through frameSink; audio
                // goes to sampleSink.
                videoDecoder = new MediaPipeline(
                        composeRequest.videoPath,
                        surfaceSource.getSurface(),
                        frameSink, sampleSink, true);
                frameSink.setTrackIndex(-1);

                // The start listener builds the encoder; the stop listener closes it and reports
                // the finished video.
                videoDecoder.setOnStartListener(encoderCallback);
                videoDecoder.setOnStopListener(muxerCallback);
            } catch (IOException e) {
                e.printStackTrace();
                // The previous source's stopped pipeline must not be started for this one.
                videoDecoder = null;
                notifyFailed(e);
            }
        }
    }


    public void setSourcePhoto(PhotoInfo photoInfo) {
        sourcePhoto = photoInfo;

        if (sourcePhoto == null) {
            faceProcessor.setTemplate(null);
        } else {
            // The photo is read as one ARGB int per pixel, e.g. 640x480 gives 307200 ints. A null
            // photo, or one that cannot be decoded, clears the template.
            Bitmap bitmap = BitmapFactory.decodeFile(sourcePhoto.filePath);
            if (bitmap == null) {
                Logger.error("cannot read bitmap from: " + sourcePhoto.filePath);
                faceProcessor.setTemplate(null);
                return;
            }

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

            faceProcessor.setTemplate(new FuseRequest(pixels, w, h, sourcePhoto.landmarks));
        }
    }

    /** 
     * 释放素材，删除未完成的临时文件
     */
    public void release() {
        if (videoDecoder != null) {
            videoDecoder.release();
        }

        if (videoEncoder != null) {
            videoEncoder.cancel();
        }

        if (surfaceSource != null) {
            surfaceSource.release();
        }

        bitmapPool.clear();
        // If the stop callback never set finished, the output and thumbnail are deleted on a
        // background thread.
        if (!finished) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // delete temporary files
                    FileUtils.deleteFile(outputVideo.originPath);
                    FileUtils.deleteFile(outputVideo.thumbPath);
                }
            });
        }
    }

    /**
     * On render start, this reads the frame size and color format from the decoder. It resets
     * frameIndex to -1 so that the first frame's increment makes it 0.
     */
    private abstract class DecoderCallback extends CodecCallback {

        @Override
        public void onRenderStart() {
            Logger.debug("FaceCompose", "Video Decoder signalStart");
            videoWidth = videoDecoder.getVideoFormat().width;
            videoHeight = videoDecoder.getVideoFormat().height;
            decoderColorFormat = videoDecoder.getVideoFormat().colorFormat;
            Logger.info("FaceCompose", "Decoder color format: " + decoderColorFormat);

            frameIndex = -1;
        }

    }

	public class DecodedFrameSink extends DecoderCallback implements
			ByteBufferFrameListener {

		/**
		 * Each frame is copied from the GL read-back into a pooled buffer of exactly its remaining
		 * size. frameIndex is advanced before processing so that detectFace sees this frame's
		 * index. Any exception stops decoding and reports the failure.
		 */
		@Override
		public void onFrame(final MediaCodec.BufferInfo bufferInfo,
				ByteBuffer buffer) {
			tickProcessFps();

			try {
				ByteBuffer pixels = surfaceSource.readPixels();
				PooledBytes buf = bitmapPool.obtain(pixels.remaining());
				pixels.get(buf.getBytes());
				frameIndex++;
				faceProcessor.onFrame(buf, videoWidth, videoHeight, bufferInfo);
			} catch (final Exception e) {
				e.printStackTrace();
				videoDecoder.stop();
				notifyFailed(e);
			}
		}

        @Override
        public void onRenderStart() {
            super.onRenderStart();

            // Same rounding as buildEncoderConfig, e.g. 1080 becomes 1088, so the renderer size
            // and the buffer match the encoder's frame size.
            if (videoHeight % 16 != 0) {
                videoHeight += 16 - videoHeight % 16;
            }

            surfaceSource.setSize(videoWidth, videoHeight);

            rgbaBuffer = ByteBuffer.allocateDirect(videoWidth * videoHeight * 4);
            rgbaBuffer.order(ByteOrder.nativeOrder());
            rgbaBuffer.position(0);
        }

    }

    /**
     * Passes the source's decoded audio samples to the encoder's audio input.
     */
    private class EncodedSampleSink extends CodecCallback implements ByteBufferFrameListener {

        @Override
        public void onFrame(MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer) {
            // Exactly bufferInfo.size bytes are copied from the buffer's position; clear() then
            // resets its position and limit.
            byte[] audioChunk = new byte[bufferInfo.size];
            buffer.get(audioChunk);
            buffer.clear();
            videoEncoder.writeAudio(audioChunk, bufferInfo);
        }

    }

}
