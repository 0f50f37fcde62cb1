/*
 * Decodes a fixed video into a Surface owned by GLRenderer. For each decoded frame it reads the
 * rendered pixels back from GLRenderer into an ARGB_8888 Bitmap shown in an ImageView. initDecoder
 * creates the renderer first because the pipeline is built on its surface. onRenderStart sizes
 * GLRenderer and creates the Bitmap from the decoder's video format, so it must run before any
 * onFrame. The start toggle starts or stops the pipeline, and the pause toggle calls flush when
 * checked and togglePause when unchecked.
 */
package com.baidu.faceplay.facecore.demo;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.faceplay.facecore.recorder.MediaPipeline;
import com.baidu.faceplay.facecore.recorder.codec.ByteBufferFrameListener;
import com.baidu.faceplay.facecore.recorder.codec.CodecCallback;
import com.baidu.faceplay.facecore.encode.GLRenderer;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DecodeToFBODemoActivity extends AppCompatActivity {

    private static final String videoPath = Environment.getExternalStorageDirectory().getPath() + "/face_demo_vdeo.mp4";

    ImageView frameImage;

    /**
     * A direct buffer sized for 960x540 at 4 bytes per pixel: 960 * 540 * 4 = 2073600 bytes.
     */
    final ByteBuffer rgbaBuffer = ByteBuffer.allocateDirect(960 * 540 * 4);

    TextureFrameRenderer renderer = null;

    MediaPipeline decoder = null;

    private GLRenderer glRenderer = null;

    /**
     * Starts at 960x540 and is overwritten from the decoder's format in onRenderStart.
     */
    private int videoWidth = 960;//960x540演示

    private int videoHeight = 540;

    /**
     * 初始化解码回调和解码器
     */
    private void initDecoder() {
        Logger.info("DecodeToTextureDemoActivity", "createGLTexture");
        glRenderer = new GLRenderer();
        renderer = new TextureFrameRenderer();
        try {
            //初始化解码器
            decoder = new MediaPipeline(videoPath, glRenderer.getSurface(), renderer);

        } catch (IOException e) {
            // A failed open shows the message and finishes the activity. glRenderer already exists
            // at that point, so onDestroy can still release it.
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decode_to_texture_demo);
        frameImage = (ImageView) findViewById(R.id.frame_image);
        initDecoder();
        final ToggleButton start = (ToggleButton) findViewById(R.id.decode_start);
        final ToggleButton pause = (ToggleButton) findViewById(R.id.decode_pause);
        start.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    decoder.start();
                } else {
                    decoder.stop();
                }
            }
        });
        pause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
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
        // Stops the pipeline that writes into glRenderer's surface before releasing the renderer.
        glRenderer.release();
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
     * The buffer argument of onFrame is never read; the pixels come from GLRenderer. The one
     * Bitmap made in onRenderStart is refilled and set on the view for every frame.
     */
    public class TextureFrameRenderer extends CodecCallback implements ByteBufferFrameListener {

        int frameCount = 0;
        Bitmap bitmap;
        ByteBuffer pixelBuffer;

        @Override
        public void onFrame(MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer) {
            frameCount++;
            Logger.debug("DecodeToTextureDemoActivity", "output surface: await new image ,bufferInfo=" + bufferInfo.presentationTimeUs);

            pixelBuffer = glRenderer.readPixels();

            // copyPixelsFromBuffer reads from the buffer's position and needs at least width *
            // height * 4 bytes there, which is 2073600 for 960x540.
            bitmap.copyPixelsFromBuffer(pixelBuffer);
            Logger.debug("DecodeToTextureDemoActivity", "output surface: await new image ,frameCount=" + frameCount);
            DecodeToFBODemoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    frameImage.setImageBitmap(bitmap);
                }
            });
        }

        @Override
        public void onRenderStart() {
            frameCount = 0;
            // The size comes from the running pipeline; GLRenderer and the Bitmap are both sized
            // to it before the first frame arrives.
            videoWidth = decoder.getVideoFormat().width;
            videoHeight = decoder.getVideoFormat().height;

            glRenderer.setSize(videoWidth, videoHeight);
            bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
            rgbaBuffer.order(ByteOrder.nativeOrder());
            ((Buffer) rgbaBuffer).position(0);
        }

        @Override
        public void onRenderEnd() {
            DecodeToFBODemoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DecodeToFBODemoActivity.this, "end render", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}
