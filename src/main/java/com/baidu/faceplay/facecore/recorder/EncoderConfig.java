/*
 * Holds fixed video and audio settings plus the output container used to build encoders, along
 * with a few mutable flags. The Builder starts from set defaults and records whether the platform
 * is KitKat or later as the hardware flag. It also creates an MPEG-4 container for the output path
 * when the Builder is constructed, before any setter runs. build wraps the current values into a
 * VideoConfig and an AudioConfig and copies the flags into a new EncoderConfig. Each build call
 * creates new config objects, but all of them share the same container.
 */
package com.baidu.faceplay.facecore.recorder;

import com.baidu.faceplay.facecore.recorder.core.AudioConfig;
import com.baidu.faceplay.facecore.recorder.core.VideoConfig;
import com.baidu.faceplay.facecore.recorder.muxer.Muxer;
import com.baidu.faceplay.facecore.recorder.muxer.MuxerFactory;
import com.baidu.faceplay.facecore.util.Preconditions;
import com.baidu.faceplay.facecore.util.SdkVersion;

import java.io.File;

public class EncoderConfig {
    private final VideoConfig videoConfig;
    private final AudioConfig audioConfig;
    private Muxer container;

    private boolean audioEnabled;
    private boolean useHardware;
    private File outputFile;

    /**
     * All three arguments must be non-null; checkNotNull returns its argument, so each check and
     * its assignment happen in one step.
     */
    public EncoderConfig(Muxer container, VideoConfig videoConfig, AudioConfig audioConfig) {
        this.videoConfig = Preconditions.checkNotNull(videoConfig);
        this.audioConfig = Preconditions.checkNotNull(audioConfig);
        this.container = Preconditions.checkNotNull(container);
    }

    public Muxer getContainer() {
        return container;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setUseHardware(boolean useHardware) {
        this.useHardware = useHardware;
    }

    public int getVideoWidth() {
        return videoConfig.getWidth();
    }

    public void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
    }

    public int getVideoHeight() {
        return videoConfig.getHeight();
    }

    public int getVideoBitRate() {
        return videoConfig.getBitRate();
    }

    /**
     * A float, so a fractional rate such as 29.97 passes through unchanged.
     */
    public float getFrameRate() {
        return videoConfig.getFrameRate();
    }

    public int getAudioBitRate() {
        return audioConfig.getBitRate();
    }

    public int getSampleRate() {
        return audioConfig.getSampleRate();
    }

    public int getChannelCount() {
        return audioConfig.getChannelCount();
    }


    /**
     * Each setter returns the Builder so that calls can be chained.
     */
    public static class Builder {
        private int width, height;
        private int bitRate;

        private int sampleRate;
        private int audioBitRate;
        private int channelCount;

        private float frameRate;
        private boolean audioEnabled;
        private boolean hardwareAvailable;
        private Muxer container;

        private File outputFile;

        /**
         * The container is made from the path here, so this Builder offers no way to change the
         * output path afterwards.
         */
        public Builder(String outputPath) {
            setDefaults();
            initHardwareFlags();
            container = MuxerFactory.create(outputPath, Muxer.MuxerType.MPEG4);
        }

        /**
         * Defaults are 1280x720 video at 30 frames per second and stereo 44,100 Hz audio at 96,000
         * bits per second.
         */
        private void setDefaults() {
            width = 1280;
            height = 720;
            bitRate = 2000000;   // 720
            sampleRate = 44100;
            audioBitRate = 96000; // 96 kbps
            channelCount = 2;
            frameRate = 30;
        }

        private void initHardwareFlags() {
            hardwareAvailable = SdkVersion.isKitKatOrLater();
            audioEnabled = false;
        }

        public Builder setFrameRate(float frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setBitRate(int bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        public Builder setSize(int w, int h) {
            width = w;
            height = h;
            return this;
        }

        public EncoderConfig build() {
            // AudioConfig takes its arguments in a different order from the setters: channel count
            // first, then sample rate, then bit rate.
            VideoConfig vc = new VideoConfig(width, height, bitRate, frameRate);
            AudioConfig ac = new AudioConfig(channelCount, sampleRate, audioBitRate);

            EncoderConfig config = new EncoderConfig(container, vc, ac);
            config.setUseHardware(hardwareAvailable);
            config.setAudioEnabled(audioEnabled);
            config.setOutputFile(outputFile);

            return config;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setAudioBitRate(int audioBitRate) {
            this.audioBitRate = audioBitRate;
            return this;
        }

        public Builder setChannelCount(int channelCount) {
            // Only mono or stereo is accepted; any other count is rejected before the field
            // changes.
            Preconditions.checkArgument(channelCount == 1 || channelCount == 2);
            this.channelCount = channelCount;
            return this;
        }
    }

}
