/*
 * Demo screen that decodes a video file and re-encodes it into a new MP4. MediaPipeline decodes
 * the clip and hands each decoded video and audio buffer to the render callbacks below, which copy
 * the data and write it to a MediaComposer. The composer is built in the start listener from the
 * decoder's own video and audio formats, so it does not exist until decoding has begun; the stop
 * listener, or unchecking the start button, signals it to end. Frame counters are shown on the UI
 * thread as frames arrive.
 */
package com.baidu.faceplay.facecore.demo;

import android.media.Image;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.faceplay.facecore.recorder.EncoderConfig;
import com.baidu.faceplay.facecore.recorder.MediaComposer;
import com.baidu.faceplay.facecore.recorder.MediaFormatInfo;
import com.baidu.faceplay.facecore.recorder.MediaPipeline;
import com.baidu.faceplay.facecore.recorder.OnStartListener;
import com.baidu.faceplay.facecore.recorder.OnStopListener;
import com.baidu.faceplay.facecore.recorder.codec.ByteBufferFrameListener;
import com.baidu.faceplay.facecore.recorder.codec.CodecCallback;
import com.baidu.faceplay.facecore.recorder.codec.ImageFrameListener;
import com.baidu.faceplay.facecore.util.AVLog;
import com.baidu.faceplay.facecore.utils.ImageUtils;
import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AVCompositeDemoActivity extends AppCompatActivity {
    /**
     * Source clip on external storage; if it cannot be opened, onCreate shows the error and
     * finishes.
     */
    private static final String VIDEO_PATH = Environment.getExternalStorageDirectory().getPath() + "/Hillary-Speech.mp4";

    private TextView videoFrameText, audioFrameText;

    private MediaPipeline decoder = null;
    /**
     * Stays null until the decoder reports start and buildSessionConfig succeeds; the frame
     * callbacks check for null before writing.
     */
    private MediaComposer compositor = null;
    /**
     * While false, buildSessionConfig rounds the output height up to a multiple of 16.
     */
    private boolean isApi21 = false;

    private OnStartListener preparedListener = new OnStartListener() {

        @Override
        public void onStart() {
            try {
                // On IOException the composer stays null, so decoding goes on but nothing is
                // written.
                compositor = new MediaComposer(buildSessionConfig(decoder));
                Logger.info("AVCompositeDemoActivity", "onPrepared");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private OnStopListener completionListener = new OnStopListener() {
        @Override
        public void onStop() {
            Logger.info("AVCompositeDemoActivity", "onCompleted");
            if (compositor != null) {
                compositor.signalEnd();
            }
            Logger.info("AVCompositeDemoActivity", "onCompleted end");
        }
    };

    /**
     * Builds the encoder settings for the output file by copying size, bit rate and frame rate
     * from the decoded video format and channels, sample rate and bit rate from the audio format.
     */
    private EncoderConfig buildSessionConfig(MediaPipeline pipeline) {
        int bitrate, width, height, audioBitRate, channel, sampleRate;
        float framerate;
        File compositeRootPath = new File(Environment.getExternalStorageDirectory() + "/facePlay/composite/");
        // Creates the output directory and any missing parents under external storage.
        compositeRootPath.mkdirs();

        MediaFormatInfo videoFormat = pipeline.getVideoFormat();
        MediaFormatInfo audioFormat = pipeline.getAudioFormat();

        width = videoFormat.width;
        height = videoFormat.height;
        // round the height up to a multiple of 16
        if (!isApi21 && height % 16 != 0) {
            // Example: height 1080 gives 1080 % 16 = 8, so 1080 + 16 - 8 = 1088; a height already
            // a multiple of 16 is left unchanged by the check above.
            int alignedHeight = height + 16 - height % 16;
            Logger.info("createSessionConfig height=" + videoFormat.height + " api21_h=" + alignedHeight);
            height = alignedHeight;
        }
        bitrate = videoFormat.bitRate;
        framerate = videoFormat.frameRate;
        channel = audioFormat.channelCount;
        sampleRate = audioFormat.sampleRate;
        audioBitRate = audioFormat.bitRate;
        // Each run writes a new file named after the current time in milliseconds, so earlier
        // outputs are kept.
        EncoderConfig.Builder builder = new EncoderConfig.Builder(
                compositeRootPath.getAbsolutePath() + "/" + System.currentTimeMillis() + ".mp4")
                .setSize(width, height).setBitRate(bitrate).setFrameRate(framerate).setChannelCount(channel)
                .setSampleRate(sampleRate).setAudioBitRate(audioBitRate);
        return builder.build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composite_demo);

        new ImageRenderCallback();
        VideoRenderCallback videoRenderCallback = new VideoRenderCallback();
        videoRenderCallback.setTimeout(10000);
        AudioRenderCallback audioRenderCallback = new AudioRenderCallback();
        audioRenderCallback.setTimeout(10000);
        try {
            // If the constructor throws, decoder stays null and the screen closes.
            decoder = new MediaPipeline(VIDEO_PATH, videoRenderCallback, audioRenderCallback);
            // Set after the pipeline is created, so the height alignment in buildSessionConfig
            // applies.
            isApi21 = false;
            decoder.setOnStartListener(preparedListener);
            decoder.setOnStopListener(completionListener);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }

        // The start and pause toggles call the decoder directly, so both assume onCreate managed
        // to create it.
        ToggleButton startBtn = (ToggleButton) findViewById(R.id.decode_start);
        ToggleButton pauseBtn = (ToggleButton) findViewById(R.id.decode_pause);

        videoFrameText = (TextView) findViewById(R.id.tv_frame_video);
        audioFrameText = (TextView) findViewById(R.id.tv_frame_audio);

        // Checking starts decoding; unchecking stops it and signals the end of any
        // composer already running.
        startBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    decoder.start();
                } else {
                    decoder.stop();
                    if (compositor != null) {
                        compositor.signalEnd();
                    }
                }
            }
        });

        pauseBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
        // Stops decoding before the activity is torn down; decoder is null when the clip could not
        // be opened in onCreate, which then finished.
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
     * Converts each decoded Image to NV21 bytes with ImageUtils before writing it to
     * the composer.
     */
    public class ImageRenderCallback extends CodecCallback implements ImageFrameListener {
        /**
         * Filled in onRenderStart from the decoder's video format and shown in a toast.
         */
        int videoWidth;
        int videoHeight;
        int frameCount;

        @Override
        public void onRenderStart() {
            // Reset at each start so the on-screen count covers only the current run.
            frameCount = 0;
            videoWidth = decoder.getVideoFormat().width;
            videoHeight = decoder.getVideoFormat().height;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AVCompositeDemoActivity.this, "start composite video videoWidth：" + videoWidth + " videoHeight:" + videoHeight, Toast.LENGTH_SHORT).show();
                }
            });

        }

        @Override
        public void onFrame(final MediaCodec.BufferInfo info, Image image) {
            frameCount++;
            // Converts the decoded Image into an NV21 byte array, the form writeVideo is given
            // here.
            byte[] array = ImageUtils.toYuvBytes(image, ImageUtils.COLOR_FORMAT_NV21);
            compositor.writeVideo(array, info);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads frameCount when the runnable runs, so the label shows the latest count
                    // even if several frames arrived in between.
                    videoFrameText.setText("视频帧数:" + frameCount);
                }
            });
        }

        @Override
        public void onRenderEnd() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AVCompositeDemoActivity.this, "video end render", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public class VideoRenderCallback extends CodecCallback implements ByteBufferFrameListener {
        int videoWidth;
        int videoHeight;
        int frameCount;

        @Override
        public void onRenderStart() {
            videoWidth = decoder.getVideoFormat().width;
            videoHeight = decoder.getVideoFormat().height;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AVCompositeDemoActivity.this, "start composite video videoWidth：" + videoWidth + " videoHeight:" + videoHeight, Toast.LENGTH_SHORT).show();
                }
            });

        }

        @Override
        public void onFrame(final MediaCodec.BufferInfo info, ByteBuffer buffer) {
            frameCount++;
            // Copies the bytes between the buffer's position and limit into a new array; get also
            // advances the position to the limit.
            byte[] array = new byte[buffer.remaining()];
            buffer.get(array);
            // compositor is null if building it failed when decoding started.
            if (compositor != null) {
                compositor.writeVideo(array, info);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoFrameText.setText("视频帧数:" + frameCount);
                }
            });
        }

        @Override
        public void onRenderEnd() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AVCompositeDemoActivity.this, "video end render", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public class AudioRenderCallback extends CodecCallback implements ByteBufferFrameListener {
        /**
         * Counts audio buffers written in the current run; reset in onRenderStart.
         */
        int frameCount = 0;
        @Override
        public void onRenderStart() {
            frameCount = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AVCompositeDemoActivity.this, "start composite audio", Toast.LENGTH_SHORT).show();
                }
            });

        }

        @Override
        public void onFrame(final MediaCodec.BufferInfo info, ByteBuffer buffer) {
            frameCount++;
            // Copies exactly info.size bytes starting at the buffer's position; if fewer remain,
            // get throws BufferUnderflowException.
            byte[] audioData = new byte[info.size];
            buffer.get(audioData);
            // Resets position and limit so the buffer is back to its full capacity.
            buffer.clear();
            if (compositor != null) {
                // Audio goes to the same composer as video, together with its BufferInfo timing.
                compositor.writeAudio(audioData, info);
            }
            AVLog.debug("audio doFrame " + info.presentationTimeUs);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    audioFrameText.setText("音频帧数:" + frameCount );
                }
            });
        }

        @Override
        public void onRenderEnd() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AVCompositeDemoActivity.this, "audio end render", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
