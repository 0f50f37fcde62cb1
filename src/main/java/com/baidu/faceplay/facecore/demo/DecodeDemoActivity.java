/*
 * Plays a fixed mp4 from external storage through MediaPipeline and shows the decoded frames in an
 * ImageView. On Lollipop and later, frames arrive as Image objects at ImageFrameRenderer; on
 * earlier versions they arrive as ByteBuffers at ByteBufferFrameRenderer. Both turn NV21 bytes
 * into a JPEG, decode it to a Bitmap and post it to the view on the UI thread. The raw toggle
 * replaces the decoder field with a pipeline that either has or lacks the TextureView's Surface,
 * and the start toggle locks that choice while decoding runs. Each renderer sets the video size in
 * onRenderStart, and onFrame depends on it.
 */
package com.baidu.faceplay.facecore.demo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.faceplay.facecore.camera.AutoFitTextureView;
import com.baidu.faceplay.facecore.recorder.MediaPipeline;
import com.baidu.faceplay.facecore.recorder.codec.ByteBufferFrameListener;
import com.baidu.faceplay.facecore.recorder.codec.CodecCallback;
import com.baidu.faceplay.facecore.recorder.codec.ImageFrameListener;
import com.baidu.faceplay.facecore.utils.ImageUtils;
import com.fantasy.fancyu.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DecodeDemoActivity extends AppCompatActivity {

    /**
     * Only one of the two renderers is created, chosen by SDK level in onCreate. Every pipeline
     * the raw toggle builds reuses that same instance.
     */
    ImageFrameRenderer imageRenderer = null;

    ByteBufferFrameRenderer byteBufferRenderer = null;

    /**
     * Replaced on each raw-toggle change; start, pause and onDestroy act on whichever pipeline is
     * current.
     */
    MediaPipeline decoder = null;

    /**
     * Null until the TextureView reports its SurfaceTexture, so a pipeline the raw toggle builds
     * before then receives a null surface.
     */
    private Surface previewSurface = null;

    /**
     * Built once when the class loads; every pipeline in this activity reads this same file.
     */
    final static String videoPath = Environment.getExternalStorageDirectory().getPath() + "/face_demo_vdeo.mp4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decode_demo);
        final ImageView frameImage = (ImageView)findViewById(R.id.frame_image);
        AutoFitTextureView previewView = (AutoFitTextureView)findViewById(R.id.decode_preview);

        // 初始化解码器和解码回调
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageRenderer = new ImageFrameRenderer(frameImage);
            try {
                // Passes a null surface explicitly, so frames go only to the callback; the
                // pre-Lollipop branch uses the two-argument form instead. On an IOException the
                // message is toasted and the activity finishes.
                decoder = new MediaPipeline(videoPath, null, imageRenderer);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            byteBufferRenderer = new ByteBufferFrameRenderer(frameImage);
            try {
                decoder = new MediaPipeline(videoPath,byteBufferRenderer);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        final ToggleButton useRaw = (ToggleButton)findViewById(R.id.decode_use_raw);
        final ToggleButton start = (ToggleButton)findViewById(R.id.decode_start);
        final ToggleButton pause = (ToggleButton) findViewById(R.id.decode_pause);

        // 等待surface可用
        previewView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                previewSurface = new Surface(surfaceTexture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
        useRaw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each toggle stops the old pipeline and builds a new one in its place.
                decoder.stop();
                // Checked passes previewSurface as the output surface; unchecked builds the form
                // without a surface. An IOException here only prints the trace, so decoder still
                // points to the pipeline that was just stopped.
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            decoder = new MediaPipeline(videoPath,previewSurface,imageRenderer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            decoder = new MediaPipeline(videoPath,previewSurface,byteBufferRenderer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            decoder = new MediaPipeline(videoPath,imageRenderer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            decoder = new MediaPipeline(videoPath,byteBufferRenderer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
        // The raw toggle is enabled only while decoding is stopped: start disables it and stop
        // enables it again, so the pipeline is never swapped while it runs.
        useRaw.setEnabled(true);
        start.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    useRaw.setEnabled(false);
                    decoder.start();
                } else {
                    decoder.stop();
                    useRaw.setEnabled(true);
                }
            }
        });
        pause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking calls flush on the current pipeline; unchecking calls togglePause.
                if (isChecked) {
                    decoder.flush();
                } else {
                    decoder.togglePause();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // decoder is null when the video could not be opened in onCreate, which then finished.
        if (decoder != null) {
            decoder.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The Image-based renderer used on Lollipop and later. videoWidth and videoHeight come from
     * the decoder's format in onRenderStart, and frameCount decides which frames are drawn.
     */
    public class ImageFrameRenderer extends CodecCallback implements ImageFrameListener {

        int videoWidth;
        int videoHeight;
        int frameCount;
        ImageView imageView;

        public ImageFrameRenderer(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onFrame(MediaCodec.BufferInfo bufferInfo, Image image) {
            // Every other frame is dropped, so only the second, fourth, ... frame is drawn.
            if (frameCount++ % 2 == 0)
                return;
            // 将Image转换成字节数组
            byte[] data = ImageUtils.toYuvBytes(image,ImageUtils.COLOR_FORMAT_NV21);
            // NV21 is requested from ImageUtils so the bytes match the ImageFormat.NV21 given to
            // YuvImage here.
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, this.videoWidth, this.videoHeight, null);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Compresses the full frame at quality 100 and decodes the JPEG back into a Bitmap; if
            // compressToJpeg returns false, the frame is skipped.
            if(yuvImage.compressToJpeg(new Rect(0, 0, this.videoWidth, this.videoHeight), 100, outputStream)) {
                byte[] jpegData = outputStream.toByteArray();
                final Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
                int[] inArray = new int[this.videoWidth*this.videoHeight];
                bitmap.getPixels(inArray, 0, this.videoWidth, 0, 0, this.videoWidth, this.videoHeight);

                // 将bitmap渲染到ImageView当中
                DecodeDemoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });

            }
        }

        @Override
        public void onRenderStart() {
            // Read from the current decoder field, so the size matches the running pipeline. It
            // must be set before the first onFrame, which builds YuvImage and its Rect from these
            // values.
            videoWidth = decoder.getVideoFormat().width;
            videoHeight = decoder.getVideoFormat().height;
            DecodeDemoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DecodeDemoActivity.this, "start render " + "videoWidth：" + videoWidth + " videoHeight:" + videoHeight, Toast.LENGTH_SHORT).show();
                }
            });

        }

        @Override
        public void onRenderEnd() {
            DecodeDemoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DecodeDemoActivity.this, "end render", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Used below Lollipop. Each decoded ByteBuffer is treated as an NV21 frame at the size fixed
     * in onRenderStart.
     */
    public class ByteBufferFrameRenderer extends CodecCallback implements ByteBufferFrameListener {

        int videoWidth;
        int videoHeight;
        ImageView imageView;

        public ByteBufferFrameRenderer(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onFrame(MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer) {
            // Copying the remaining bytes moves the buffer's position to its limit. At 960x544,
            // NV21 needs 960 * 544 * 3 / 2 = 783360 bytes for YuvImage.
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, this.videoWidth, this.videoHeight, null);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            if(yuvImage.compressToJpeg(new Rect(0, 0, this.videoWidth, this.videoHeight), 100, outputStream)) {
                byte[] jpegData = outputStream.toByteArray();
                final Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
                int[] inArray = new int[this.videoWidth*this.videoHeight];
                bitmap.getPixels(inArray, 0, this.videoWidth, 0, 0, this.videoWidth, this.videoHeight);
                DecodeDemoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }

        @Override
        public void onRenderStart() {
            // Fixed at 960x544 instead of read from getVideoFormat, so every buffer must hold a
            // frame of that size.
            this.videoWidth = 960;
            this.videoHeight = 544;
            DecodeDemoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DecodeDemoActivity.this, "start render " + "videoWidth：" + videoWidth + " videoHeight:" + videoHeight, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onRenderEnd() {
            DecodeDemoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DecodeDemoActivity.this, "end render", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
