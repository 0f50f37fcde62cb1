/*
 * Tests the view that writes a face-landmark file for a video, with the decoder and the landmark
 * file driven by hand. Both tests inflate the acitivity_gen_lmks layout, give the view a
 * VideoSource through setVideoInfo, and create a DecodeListener bound to that view. Its
 * onRenderStart precedes any frame. Frames go straight into the private frameDetector field, found
 * by reflection. The first test ends the run with onRenderEnd and reads the file back through
 * LandmarkFile. The second test stops the view mid-run and checks the file channel.
 */
package com.baidu.faceplay.ui.fusion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.media.MediaFormat;
import android.view.LayoutInflater;

import com.baidu.faceplay.common.cache.ByteArrayEntry;
import com.baidu.faceplay.common.cache.PooledBytes;
import com.baidu.faceplay.facecore.frame.FrameProcessor;
import com.baidu.faceplay.facecore.frame.LandmarkFile;
import com.baidu.faceplay.facecore.model.VideoSource;
import com.fantasy.fancyu.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * The .lmks writer behind GenerateLMKSActivity. The host's MediaCodec hands out no Images, so the
 * decoded frames are fed to the view's own frame detector directly, between the decoder's start
 * and end callbacks. The licence stand-in refuses, so no face is found: one all -1 record per frame,
 * and the header counts them.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFacePrinterViewTest {
    /**
     * Gives each test a fresh folder for the fake clip and its .lmks output, removed after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // The extractor shadow keeps its tracks in a static registry, so it is cleared before the
        // next test can see this clip.
        ShadowMediaExtractor.reset();
    }

    @Test
    public void writesOneBlankRecordPerFrameAndTheCountInTheHeader() throws Exception {
        File video = tmp.newFile("clip.mp4");
        // Registers a 16x16 AVC track with 384 bytes of sample data under the clip's path, so the
        // view's extractor finds a video track in the otherwise empty file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16), new byte[384]);
        VideoFacePrinterView view = (VideoFacePrinterView) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.acitivity_gen_lmks, null).findViewById(R.id.preview_view);
        VideoSource source = new VideoSource();
        source.videoPath = video.getPath();
        source.landmarksPath = new File(tmp.getRoot(), "clip_mp4.lmks").getPath();
        view.setVideoInfo(source);

        // A DecodeListener is an inner class, so it is created through the view it reports to, and
        // its callbacks act on that view's state.
        VideoFacePrinterView.DecodeListener listener = view.new DecodeListener(RuntimeEnvironment.getApplication());
        listener.onRenderStart();
        Field detectorField = VideoFacePrinterView.class.getDeclaredField("frameDetector");
        detectorField.setAccessible(true);
        Object detector = detectorField.get(view);
        for (int i = 0; i < 2; i++) {
            // Each call feeds one blank 16x16 frame at 1.5 bytes per pixel (16 * 16 * 3 / 2 = 384
            // bytes). Two calls give the two records checked below.
            FrameProcessor.class.getMethod("onFrame", PooledBytes.class, int.class, int.class, Object.class)
                    .invoke(detector, new ByteArrayEntry(new byte[16 * 16 * 3 / 2]), 16, 16, null);
        }
        listener.onRenderEnd();

        // The record for a frame with no face: 144 values, all -1.
        int[] blank = new int[144];
        Arrays.fill(blank, -1);
        // Reads from the start of the written file.
        LandmarkFile file = new LandmarkFile(new File(source.landmarksPath), 0);
        assertArrayEquals(blank, file.readLandmarks());
        assertArrayEquals(blank, file.readLandmarks());
        // a third read ends the file; it throws if the header's count is not 2
        assertNull(file.readLandmarks());
        file.close();
        // The expected size is a 32-byte header plus 288 bytes for each of the 2 records, 32 + 576
        // = 608 bytes.
        assertEquals(32 + 2 * 288, new File(source.landmarksPath).length());
    }

    @Test
    public void stopMidAnalysisClosesTheLandmarkFile() throws Exception {
        VideoSource source = new VideoSource();
        // No extractor track is registered here, because the test never leaves onRenderStart and a
        // single frame.
        source.videoPath = tmp.newFile("clip.mp4").getPath();
        source.landmarksPath = new File(tmp.getRoot(), "clip_mp4.lmks").getPath();
        VideoFacePrinterView view = (VideoFacePrinterView) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.acitivity_gen_lmks, null).findViewById(R.id.preview_view);
        view.setVideoInfo(source);
        view.new DecodeListener(RuntimeEnvironment.getApplication()).onRenderStart();
        FrameProcessor detector = ReflectionHelpers.getField(view, "frameDetector");
        // One frame is written, so the file is open with data in it when the view stops.
        detector.onFrame(new ByteArrayEntry(new byte[16 * 16 * 3 / 2]), 16, 16, null);

        // No onRenderEnd is called, so stop is the only step that can close the file.
        view.stop();
        // Reaches through the private faceMarkWriter to its writer and that writer's FileChannel,
        // because the test has no public handle on the file.
        Object writer = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "faceMarkWriter"), "writer");
        assertFalse(((FileChannel) ReflectionHelpers.getField(writer, "channel")).isOpen());
    }
}
