/*
 * Decodes a video, draws a chosen face onto each frame and shows the result in an ImageView.
 * MediaPipeline decodes into a GLRenderer surface, and DecoderCallback.onFrame reads the pixels
 * back into a pooled buffer under mFrameLock, keeping a second copy as the latest frame. The
 * FrameLoop's onTick takes the pending frame and passes it to FrameRenderer, which takes landmarks
 * from the video's landmarks file when one is loaded and otherwise from detection, stores the
 * bitmap and posts a refresh to the main thread. Callers set the aspect ratio, then call setVideo,
 * then startPlayback, and call release at the end.
 */
package com.baidu.faceplay.ui.fusion;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.faceplay.common.cache.ByteArrayPool;
import com.baidu.faceplay.common.cache.PooledBytes;
import com.baidu.faceplay.facecore.frame.FaceDrawProcessor;
import com.baidu.faceplay.facecore.frame.LandmarksReader;
import com.baidu.faceplay.facecore.recorder.MediaPipeline;
import com.baidu.faceplay.facecore.recorder.codec.ByteBufferFrameListener;
import com.baidu.faceplay.facecore.recorder.codec.CodecCallback;
import com.baidu.faceplay.facecore.encode.GLRenderer;
import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.faceplay.facecore.player.ControllerView;
import com.baidu.faceplay.facecore.template.FuseRequest;
import com.baidu.faceplay.facecore.util2.FpsCounter;
import com.baidu.faceplay.facecore.util2.FrameLoop;
import com.baidu.faceplay.facecore.util2.StepTimer;
import com.baidu.faceplay.facecore.utils.ColorConv;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.baidu.idl.facesdk.FaceInfo;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.ThreadUtils;
import com.obmeria.playerlibrary.ijkplayer.controller.IjkMediaController;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoFusionPreviewView extends FrameLayout implements FrameLoop.FrameLoopListener {
  /**
   * Source of the byte arrays for pending and latest frames; cleared in release.
   */
  private ByteArrayPool mBufferPool;
  private MediaPipeline mDecoder;
  private FaceDrawProcessor mFrameRenderer;
  private TextView infoTextView;

  private VideoSource video;
  private PhotoInfo facePhoto;
  private LandmarksReader faceMarks;
  /**
   * Written on the render thread in drawFrame and read on the main thread by refreshRunnable,
   * hence volatile.
   */
  private volatile Bitmap previewBitmap;
  /**
   * Takes the first bitmap drawn while it is null; setFacePhoto resets it, so the first frame
   * drawn with the new face replaces it.
   */
  private volatile Bitmap firstFrameBitmap;

  private ControllerView mediaController;
  private static final String TAG = "VideoFusionPreviewView";
  private GLRenderer frameBuffer;
  private int aspectWidth = 0;
  private int aspectHeight = 0;
  private int frameWidth, frameHeight;
  private int colorFormat;
  private boolean showInfo;

  // -1 means no state to report
  private void setPlayerState(int state) {
    if (mediaController == null || state == -1) {
      return;
    }
    mediaController.setState(state);
  }

  /**
   * Called after the face changes. In decoder state 3, a copy of the last decoded frame becomes
   * the pending frame and a tick is requested, so that frame is redrawn with the new template; the
   * copy is needed because the pending frame is given up once drawn while mLatestFrame must stay.
   * In state 5, playback is restarted instead.
   */
  private void checkDecoderState() {
    if (mDecoder != null) {
      if (mDecoder.getState() == 3) {
        // redraw the last decoded frame with the new face
        if (mLatestFrame != null) {
          synchronized (mFrameLock) {
            if (mPendingFrame != null) {
              mPendingFrame.release();
            }
            mPendingFrame = copyFrame(mLatestFrame);
          }
          renderLoop.postTick();
        }
      } else if (mDecoder.getState() == 5) {
        startPlayback();
      }
    }
  }

  /**
   * Both counters are fed only while showInfo is set, and initialize sets it to false.
   */
  private void tickVideoFps() {
    if (showInfo) {
      videoFpsCounter.onFrame();
    }
  }

  private void tickDrawFps() {
    if (showInfo) {
      drawFpsCounter.onFrame();
    }
  }

  /**
   * Runs on the main thread; a draw is counted each time this refresh runs, not inside drawFrame.
   */
  private Runnable refreshRunnable = new Runnable() {
    @Override
    public void run() {
      tickDrawFps();
      if (previewBitmap != null) {
        previewImage.setImageBitmap(previewBitmap);
      }
    }
  };
  /**
   * Each counter's update writes both rates, taking the other counter's last fps value.
   */
  private FpsCounter videoFpsCounter = new FpsCounter() {
    @Override
    protected void onFpsUpdated(int fps) {
      infoTextView.setText("Video Fps: " + fps + " Draw Fps: " + drawFpsCounter.fps);
    }
  };

  private FpsCounter drawFpsCounter = new FpsCounter() {
    @Override
    protected void onFpsUpdated(int fps) {
      infoTextView.setText("Video Fps: " + videoFpsCounter.fps + " Draw Fps: " + fps);
    }
  };

  /**
   * Bridges the ControllerView to this view. Start and pause map to startPlayback and
   * pausePlayback, and duration and position come from the decoder in milliseconds, cast to int.
   */
  private IjkMediaController.IjkPlayerControl playerControl =
      new IjkMediaController.IjkPlayerControl() {

        @Override
        public void start() {
          startPlayback();
        }

        @Override
        public void seekTo(int pos) {

        }

        @Override
        public void pause() {
          pausePlayback();
        }

        @Override
        public boolean isPlaying() {
          return mDecoder.isDecoding();
        }

        @Override
        public int getInitializeState() {
          return 0;
        }

        @Override
        public int getDuration() {
          return (int) mDecoder.getDurationMs();
        }

        @Override
        public int getCurrentPosition() {
          return (int) mDecoder.getPositionMs();
        }

        @Override
        public int getAudioSessionId() {
          return 0;
        }

        @Override
        public boolean canSeekForward() {
          return false;
        }

        @Override
        public boolean canSeekBackward() {
          return false;
        }

        @Override
        public boolean canPause() {
          return false;
        }

        @Override
        public int getBufferPercentage() {
          return 0;
        }

        @Override
        public void retry() {
        }

        @Override
        public void enterFullScreenMode() {
        }

        @Override
        public void exitFullScreenMode() {
        }
      };
  private ByteBuffer rgbaBuffer;
  private FrameLoop renderLoop;
  private ImageView previewImage;

  @TargetApi(21)
  public VideoFusionPreviewView(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initialize(context);
  }

  public VideoFusionPreviewView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize(context);
  }

  public VideoFusionPreviewView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  public VideoFusionPreviewView(Context context) {
    super(context);
    initialize(context);
  }

  /**
   * Negative sizes are rejected. requestLayout makes onMeasure recompute the height from the new
   * ratio.
   */
  public void setAspectRatio(int width, int height) {
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Size cannot be negative.");
    }
    Log.d(TAG, "setAspectRatio=" + width + ":" + height);
    this.aspectWidth = width;
    this.aspectHeight = height;
    requestLayout();
  }

  /**
   * Called from every constructor, so the pool, render loop and renderer exist before setFacePhoto
   * or setVideo can be called.
   */
  public void initialize(Context context) {
    mBufferPool = new ByteArrayPool(6 * 1024 * 1024);

    renderLoop = new FrameLoop(this);
    renderLoop.setTickRate(20);
    mFrameRenderer = new FrameRenderer(getContext());
    frameClock.setLogEnabled(false);
    showInfo = false;
  }

  @Override
  public void onTick(FrameLoop renderer) {
    PooledBytes data = null;
    synchronized (mFrameLock) {
      data = mPendingFrame;
      mPendingFrame = null;
      // The index of the frame taken, so a frame decoded while this one is drawn does not lend
      // it its landmarks.
      renderIndex = frameIndex;
    }
    if (data != null) {
      mFrameRenderer.onFrame(data, frameWidth, frameHeight, null);
    }
  }

  /**
   * A null photo, or a file that cannot be decoded, clears the template. After a decode failure
   * the method returns without resetting firstFrameBitmap or redrawing. Otherwise the pixels are
   * copied row by row (a 400x500 image gives 200000 ints) and, together with the photo's
   * landmarks, become the new template.
   */
  public void setFacePhoto(PhotoInfo info) {
    this.facePhoto = info;
    if (facePhoto == null) {
      mFrameRenderer.setTemplate(null);
    } else {
      Bitmap bmp = BitmapFactory.decodeFile(info.filePath);
      if (bmp == null) {
        Logger.error("cannot read bitmap from: " + info.filePath);
        mFrameRenderer.setTemplate(null);
        return;
      }
      int w = bmp.getWidth();
      int h = bmp.getHeight();

      int[] argb = new int[w * h];
      bmp.getPixels(argb, 0, w, 0, 0, w, h);
      mFrameRenderer.setTemplate(new FuseRequest(argb, w, h, facePhoto.landmarks));
      firstFrameBitmap = null;
      checkDecoderState();
    }
  }

  /**
   * Stopping the render loop keeps pending frames from being drawn; 2 is the state passed to the
   * controller.
   */
  public void pausePlayback() {
    if (mDecoder != null) {
      renderLoop.stop();
      mDecoder.flush();
      setPlayerState(2);
    }
  }

  public void startPlayback() {
    if (mDecoder != null) {
      renderLoop.start();
      mDecoder.togglePause();
      setPlayerState(1);
    }
  }

  /**
   * Stops the render loop before the decoder and the GL renderer, and only then clears the pool
   * their frames come from.
   */
  public void release() {
    renderLoop.release();
    if (mDecoder != null) {
      mDecoder.stop();
    }
    if (frameBuffer != null) {
      frameBuffer.release();
    }
    mBufferPool.clear();
  }

  public void pauseIfPlaying() {
    if (mDecoder != null && mDecoder.isDecoding()) {
      pausePlayback();
    }
  }

  public void resume() {
  }

  public Bitmap getFirstFrameBitmap() {
    return firstFrameBitmap;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    infoTextView = (TextView) findViewById(R.id.info_text_view);
    previewImage = (ImageView) findViewById(R.id.fusion_preview);
    infoTextView.setVisibility(showInfo ? VISIBLE : GONE);
    setBackgroundResource(R.drawable.vm_thumb_loading);
  }

  /**
   * With an exact width the height is forced to the rounded ratio: width 1080 at 4:3 gives 1080 *
   * 3 / 4 + 0.5 = 810.5, cast to 810. Any other width mode leaves both specs unchanged.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
    int width = MeasureSpec.getSize(widthMeasureSpec);
    if (modeWidth == MeasureSpec.EXACTLY && width > 0) {
      int height = (int) (width * 1.0f * aspectHeight / aspectWidth + 0.5);
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Returning false means the view does not receive the rest of the gesture, so the controller
   * toggles once per touch.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    toggleController();
    return false;
  }

  private void toggleController() {
    if (mediaController != null) {
      if (mediaController.isShowing()) {
        mediaController.hide();
      } else {
        mediaController.show();
      }
    }
  }

  /**
   * Clears the old landmarks and releases the old decoder and GL renderer. A new decoder is built
   * only for a non-empty video path, and landmarks are kept only when the reader reports some. The
   * controller is created once, on the first usable video, and starts in state 0. If MediaPipeline
   * throws IOException, the stack trace is printed and nothing else is done.
   */
  public void setVideo(VideoSource video) {
    this.video = video;

    faceMarks = null;
    // The old decoder's thread is waited for before its GL renderer is released and replaced.
    if (mDecoder != null) {
      mDecoder.release();
    }
    if (frameBuffer != null) {
      frameBuffer.release();
    }
    if (video != null && !TextUtils.isEmpty(video.videoPath)) {
      if (!TextUtils.isEmpty(video.landmarksPath)) {
        LandmarksReader marks = new LandmarksReader(video.landmarksPath, video.id);
        if (marks.hasLandmarks()) {
          Logger.debug(TAG, "FaceMarks has valid Landmarks");
          faceMarks = marks;
        } else {
          Logger.debug(TAG, "FaceMarks has no Landmarks, set mFaceMarks as null");
        }
      }
      if (mediaController == null) {
        mediaController = new ControllerView(getContext());
        mediaController.setMediaPlayer(playerControl);
        mediaController.setAnchorView(this);
        setPlayerState(0);
      }
      try {
        frameBuffer = new GLRenderer();
        mDecoder = new MediaPipeline(video.videoPath,
            frameBuffer.getSurface(), new DecoderCallback());
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Renderer hooks: publishes each drawn bitmap, supplies landmarks from the file, and converts
   * colour without rotation or mirroring.
   */
  private class FrameRenderer extends FaceDrawProcessor {
    private FaceInfo faceInfo = new FaceInfo(0, 0, 0, 0, 0, 0, null);

    public FrameRenderer(Context context) {
      super(context);
    }

    @Override
    protected Bitmap drawFrame(int[] data, int width, int height, FaceInfo face, Object userData) {
      // Runs off the main thread, so the bitmap is stored in a volatile field and shown through a
      // posted runnable.
      Bitmap bmp = super.drawFrame(data, width, height, face, userData);
      previewBitmap = bmp;
      if (firstFrameBitmap == null) {
        firstFrameBitmap = bmp;
      }
      ThreadUtils.runOnMain(refreshRunnable);
      return bmp;
    }

    @Override
    protected FaceInfo detectFace(int[] bgra, int width, int height) {
      if (faceMarks != null) {
        // frameIndex starts at -1 and is incremented for every decoded frame, so the first frame
        // uses index 0; renderIndex is its value for the frame being drawn.
        int[] lmks = faceMarks.getLandmarks(renderIndex);
        if (lmks != null) {
          faceInfo.landmarks = lmks;
          return faceInfo;
        }
        return null;
      }
      return super.detectFace(bgra, width, height);
    }

    @Override
    protected void convertYuv(byte[] nv21, int[] dst, int w, int h, int rotation, int mirror) {
      ColorConv.bytesToArgb(nv21, dst, w, h);
    }
  }

  /**
   * onRenderStart reads the decoded frame size and colour format, restarts frame numbering at -1,
   * sets player state 1 and removes the loading background that onFinishInflate set.
   */
  private abstract class DecoderListener extends CodecCallback {
    @Override
    public void onRenderStart() {
      Logger.debug(TAG, "Video Decoder signalStart");
      frameWidth = mDecoder.getFormatInfo().width;
      frameHeight = mDecoder.getFormatInfo().height;
      colorFormat = mDecoder.getFormatInfo().colorFormat;
      Logger.info(TAG, "Decoder color format: " + colorFormat);
      frameIndex = -1;
      setPlayerState(1);
      ThreadUtils.runOnMain(new Runnable() {
        @Override
        public void run() {
          setBackgroundResource(0);
        }
      });
    }

    @Override
    public void onRenderEnd() {
      Logger.debug(TAG, "Video Decoder signalEnd");
      setPlayerState(3);
    }
  }

  /**
   * Joins the start and end handling above with per-frame delivery and sizes the GL read-back once
   * decoding starts.
   */
  public class DecoderCallback extends DecoderListener implements ByteBufferFrameListener {

    /**
     * Called for each uncompressed data frame.
     *
     * @param info   bufferInfo
     * @param buffer the frame data.
     */
    @Override
    public void onFrame(MediaCodec.BufferInfo info, ByteBuffer buffer) {
      tickVideoFps();
      synchronized (mFrameLock) {
        if (mPendingFrame != null) {
          mPendingFrame.release();
        }
        // The pixels come from the GL renderer's read-back, not from the codec buffer passed in; a
        // pending frame not yet drawn is released and replaced, so frames are dropped when drawing
        // is slower than decoding.
        ByteBuffer frame = frameBuffer.readPixels();
        mPendingFrame = mBufferPool.obtain(frame.remaining());
        frame.get(mPendingFrame.getBytes());
        // mLatestFrame is a copy of its own: the render loop releases mPendingFrame once drawn.
        if (mLatestFrame != null) {
          mLatestFrame.release();
        }
        mLatestFrame = copyFrame(mPendingFrame);
        // The index is incremented under the lock, so the renderIndex that onTick copies matches
        // the frame it takes.
        ++frameIndex;
      }
    }

    @Override
    public void onRenderStart() {
      super.onRenderStart();
      // align the frame height to a multiple of 16
      if (frameHeight % 16 != 0) {
        frameHeight = frameHeight + 16 - (frameHeight % 16);
      }
      frameBuffer.setSize(frameWidth, frameHeight);

      // Four bytes per pixel: 1920x1088 gives 8355840 bytes, in native byte order.
      rgbaBuffer = ByteBuffer.allocateDirect(frameWidth * frameHeight * 4);
      rgbaBuffer.order(ByteOrder.nativeOrder());
      ((Buffer) rgbaBuffer).position(0);
    }
  }

  /**
   * Takes a pool buffer of the source's size and copies exactly that many bytes into it.
   */
  private PooledBytes copyFrame(PooledBytes src) {
    PooledBytes copy = mBufferPool.obtain(src.size());
    System.arraycopy(src.getBytes(), 0, copy.getBytes(), 0, src.size());
    return copy;
  }

  /**
   * Guards the handoff of mPendingFrame, mLatestFrame and frameIndex between the decoder callback
   * and onTick.
   */
  private final Object mFrameLock = new Object();
  private final StepTimer frameClock = new StepTimer();
  private volatile PooledBytes mPendingFrame;
  private volatile int frameIndex = -1;
  /**
   * Set in onTick and read in detectFace, both on the render loop's side.
   */
  private int renderIndex = -1;
  /**
   * Copy of the most recent decoded frame, kept so checkDecoderState can redraw it after a face
   * change.
   */
  private PooledBytes mLatestFrame;
}
