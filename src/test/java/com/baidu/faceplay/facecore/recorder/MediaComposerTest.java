/*
 * Feeds three raw video frames and three audio blocks into MediaComposer, signals the end and
 * cancels it, then checks the MPEG-4 file holds at least the video bytes and that a later write is
 * refused.
 */
package com.baidu.faceplay.facecore.recorder;

import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;

/**
 * The encoder path: raw video and audio through MediaComposer's encoders into one MPEG-4 file.
 * Robolectric's codec shadow copies input to output and its muxer shadow writes the samples out.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaComposerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Each fake encoder copies its input buffer to its output unchanged, so the output size
        // follows the input size.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        // 64*48*3/2 = 4608 bytes, one 64x48 frame at 1.5 bytes per pixel, sizes both video
        // buffers; the audio encoder gets 1024 bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64 * 48 * 3 / 2, 64 * 48 * 3 / 2, copy));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1024, 1024, copy));
    }

    @After
    public void tearDown() {
        // Codec registrations are static in the shadow, so they are cleared to keep them out of
        // other tests.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void writesVideoAndAudioIntoTheOutputFile() throws Exception {
        File out = new File(tmp.getRoot(), "out.mp4");
        EncoderConfig config = new EncoderConfig.Builder(out.getPath())
                .setSize(64, 48).setBitRate(100000).setFrameRate(25).build();
        MediaComposer composer = new MediaComposer(config);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < 3; i++) {
            // Timestamps step by 40000 µs, one frame at 25 fps, giving 0, 40000 and 80000.
            info.set(0, 0, i * 40000L, 0);
            assertTrue(composer.writeVideo(new byte[64 * 48 * 3 / 2], info));
            assertTrue(composer.writeAudio(new byte[512], info));
        }
        composer.signalEnd();
        composer.cancel();

        assertTrue(out.isFile());
        // Three frames of 4608 bytes each set a floor of 13824 bytes; the message shows the real
        // length on failure.
        assertTrue("samples written: " + out.length(), out.length() >= 3 * 64 * 48 * 3 / 2);
        // after cancel nothing more is written
        assertTrue(!composer.writeVideo(new byte[16], info));
    }
}
