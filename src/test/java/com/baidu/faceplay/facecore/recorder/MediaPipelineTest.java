/*
 * Registers a two-track file with the extractor shadow and copy decoders, then runs MediaPipeline
 * until its stop listener fires. It checks that the start listener ran once before any frame, that
 * each sink got every byte of its track, and the reported width, duration and final state. A
 * second test expects an IOException for a path where no file exists.
 */
package com.baidu.faceplay.facecore.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.baidu.faceplay.facecore.recorder.codec.ByteBufferFrameListener;
import com.baidu.faceplay.facecore.recorder.codec.CodecCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MediaPipeline decodes a file's video and audio tracks (Robolectric's extractor and codec shadows
 * fed with bytes); its two gates fire OnStart once both tracks are ready and OnStop once both ended.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPipelineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path;

    @Before
    public void setUp() throws Exception {
        File src = tmp.newFile("src.mp4");
        path = src.getPath();
        // The 2000000 µs duration is what getDurationMs is expected to report as 2000 ms.
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32);
        video.setLong(MediaFormat.KEY_DURATION, 2000000L);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1);
        // Both tracks are bound to the same data source, so the extractor for path sees one video
        // and one audio track; each byte array is that track's whole sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[3000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, new byte[500]);
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        // The sinks sum remaining bytes, so the totals of 3000 and 500 hold however the decoders
        // split the data into buffers.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, copy));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(256, 256, copy));
    }

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
        // The extractor shadow also keeps static tracks, so it is reset along with the codecs.
        ShadowMediaExtractor.reset();
    }

    @Test
    public void gatesFireStartThenStopAfterBothTracksDecoded() throws Exception {
        final Sink videoSink = new Sink();
        final Sink audioSink = new Sink();
        // Atomic counters and the latch let the test thread read what the listeners wrote.
        final AtomicInteger starts = new AtomicInteger();
        // -1 marks that OnStart has not yet run; when it runs it stores the number of frames both
        // sinks had seen, which must be 0.
        final AtomicInteger framesAtStart = new AtomicInteger(-1);
        final CountDownLatch stopped = new CountDownLatch(1);
        MediaPipeline pipeline = new MediaPipeline(path, null, videoSink, audioSink, true);
        pipeline.setOnStartListener(() -> {
            starts.incrementAndGet();
            framesAtStart.set(videoSink.frames.get() + audioSink.frames.get());
        });
        pipeline.setOnStopListener(stopped::countDown);

        // a new pipeline counts as paused: togglePause sets it going
        pipeline.togglePause();
        // Waits at most 10 seconds for OnStop; a timeout fails with this message.
        assertTrue("OnStop fired", stopped.await(10, TimeUnit.SECONDS));

        assertEquals(1, starts.get());
        assertEquals("no frame before OnStart", 0, framesAtStart.get());
        assertEquals(3000, videoSink.bytes.get());
        assertEquals(500, audioSink.bytes.get());
        assertTrue(videoSink.started && videoSink.ended && audioSink.ended);
        assertEquals(32, pipeline.getVideoFormat().width);
        assertEquals(2000, pipeline.getDurationMs());
        pipeline.release();
        assertEquals(5, pipeline.getState());
    }

    @Test(expected = java.io.IOException.class)
    public void missingSourceThrows() throws Exception {
        // Uses the two-argument constructor with a path in the temporary folder that was never
        // created.
        new MediaPipeline(new File(tmp.getRoot(), "none.mp4").getPath(), new Sink());
    }

    /**
     * Serves as both the codec callback for render start and end and the frame listener; its
     * fields are atomic or volatile so values set in callbacks are visible to the test thread.
     */
    static class Sink extends CodecCallback implements ByteBufferFrameListener {
        final AtomicInteger frames = new AtomicInteger();
        final AtomicInteger bytes = new AtomicInteger();
        volatile boolean started, ended;

        @Override
        public void onRenderStart() {
            started = true;
        }

        @Override
        public void onRenderEnd() {
            ended = true;
        }

        @Override
        public void onFrame(MediaCodec.BufferInfo info, ByteBuffer buffer) {
            frames.incrementAndGet();
            // remaining() counts the bytes between the buffer's position and limit, the size of
            // this frame.
            bytes.addAndGet(buffer.remaining());
        }
    }
}
