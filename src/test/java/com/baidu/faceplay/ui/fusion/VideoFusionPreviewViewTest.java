/*
 * Tests the preview view of the material screen, the playback pipeline in one test and single
 * steps on their own in the others. The first test registers a video and an audio track with the
 * extractor shadow, plus decoders that copy input to output. It then plays in real time and
 * advances the main looper until a first frame exists. The other two tests build the view alone
 * and set private fields by reflection. One checks that a second setVideo releases the earlier
 * renderer. The other checks that one render tick keeps the frame index it started with. tearDown
 * releases the view and clears the static shadow registries so that tests do not share codecs or
 * tracks.
 */
package com.baidu.faceplay.ui.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.ImageView;

import com.baidu.faceplay.common.cache.ByteArrayEntry;
import com.baidu.faceplay.facecore.encode.GLRenderer;
import com.baidu.faceplay.facecore.frame.LandmarksReader;
import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.faceplay.ui.photo.info.PhotoInfo;
import com.fantasy.fancyu.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The fusion preview decodes the material (Robolectric's extractor and codec shadows fed with
 * bytes), reads each frame back, and its 20 fps render loop draws it into fusion_preview; the first
 * drawn frame becomes the compose cover.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFusionPreviewViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in a field so that tearDown can release whichever view a test created.
     */
    private VideoFusionPreviewView preview;

    @After
    public void tearDown() {
        // Stays null if a test fails before it creates the view.
        if (preview != null) {
            preview.release();
        }
        // Decoders added with addDecoder stay registered across tests until cleared.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
    }

    @Test
    public void playingDrawsDecodedFramesAndKeepsTheFirstAsCover() throws Exception {
        File src = tmp.newFile("clip.mp4");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32);
        // KEY_DURATION is in microseconds, so the clip claims 2 seconds.
        video.setLong(MediaFormat.KEY_DURATION, 2000000L);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1);
        // Both tracks sit under the same path, so one extractor sees a video track and an audio
        // track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.getPath()), video, new byte[2048]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.getPath()), audio, new byte[256]);
        // Copies each input buffer to the output unchanged, so decoded bytes equal the registered
        // sample bytes.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        // Input and output buffers of 1024 bytes each for video and 256 each for audio, matching
        // the sizes of the registered samples.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, copy));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(256, 256, copy));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This layout holds both preview_view and fusion_preview, which the view draws into.
        activity.setContentView(R.layout.activity_video_fusion);
        preview = (VideoFusionPreviewView) activity.findViewById(R.id.preview_view);
        ImageView fused = (ImageView) activity.findViewById(R.id.fusion_preview);

        VideoSource source = new VideoSource();
        source.id = 7;
        source.videoPath = src.getPath();
        // a material whose landmarks were never generated: live detection is used instead
        source.landmarksPath = new File(tmp.getRoot(), "clip_mp4.lmks").getPath();
        // Sets a 4:3 aspect ratio before the video, as the screen does.
        preview.setAspectRatio(4, 3);
        preview.setVideo(source);
        assertNotNull("loading background until decoding starts", preview.getBackground());
        preview.startPlayback();

        // Decoding runs on other threads, so the loop sleeps in real time and then advances the
        // main clock by 50 ms, one tick of the 20 fps loop, for up to 15 s.
        long deadline = System.currentTimeMillis() + 15000;
        while (preview.getFirstFrameBitmap() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        // Drains whatever the last tick posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("a decoded frame was drawn", preview.getFirstFrameBitmap());
        assertNull("loading background cleared once decoding started", preview.getBackground());
        // Checks identity, not content: the cover bitmap object is the one shown in
        // fusion_preview.
        assertSame(preview.getFirstFrameBitmap(), ((BitmapDrawable) fused.getDrawable()).getBitmap());
    }

    @Test
    public void anotherVideoReleasesTheFirstVideosRenderer() throws Exception {
        // Built without a layout or an activity; setVideo alone sets up the renderer.
        preview = new VideoFusionPreviewView(RuntimeEnvironment.getApplication());
        VideoSource source = new VideoSource();
        source.videoPath = tmp.newFile("a.mp4").getPath();
        preview.setVideo(source);
        // Holds the renderer created for the first video before setVideo is called again.
        GLRenderer first = ReflectionHelpers.getField(preview, "frameBuffer");
        preview.setVideo(source);
        // A null surface on the first renderer shows the second setVideo released it.
        assertNull(first.getSurface());
    }

    @Test
    public void aFrameDecodedWhileOneIsDrawnKeepsItsOwnLandmarks() throws Exception {
        preview = new VideoFusionPreviewView(RuntimeEnvironment.getApplication());
        File face = tmp.newFile("face.jpg");
        // Writes a real 8x8 JPEG so that setFacePhoto has a decodable image.
        FileOutputStream out = new FileOutputStream(face);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        PhotoInfo photo = new PhotoInfo();
        photo.filePath = face.getPath();
        preview.setFacePhoto(photo);
        // A one-element array lets the anonymous reader record the index it was asked for.
        final int[] asked = new int[1];
        // The reader records the requested frame and returns null, so the tick goes on without
        // landmarks.
        ReflectionHelpers.setField(preview, "faceMarks", new LandmarksReader("", 0) {
            @Override
            public int[] getLandmarks(int frameIndex) {
                asked[0] = frameIndex;
                return null;
            }
        });
        // A 2x2 frame at four bytes per pixel, matching the 16-byte pending buffer.
        ReflectionHelpers.setField(preview, "frameWidth", 2);
        ReflectionHelpers.setField(preview, "frameHeight", 2);
        ReflectionHelpers.setField(preview, "frameIndex", 4);
        // frame 4 is taken for drawing, and frame 5 is decoded while its pixels are read
        ReflectionHelpers.setField(preview, "mPendingFrame", new ByteArrayEntry(new byte[2 * 2 * 4]) {
            @Override
            public byte[] getBytes() {
                // Moves frameIndex on while the tick reads the pixels, as a decode that lands
                // mid-draw would.
                ReflectionHelpers.setField(preview, "frameIndex", 5);
                return super.getBytes();
            }
        });
        // One render tick called directly, with no render loop.
        preview.onTick(null);
        // The tick asks for frame 4, so it took the index before reading the pixels, not after.
        assertEquals(4, asked[0]);
    }
}
