package com.baidu.faceplay.ui.fusion;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.ImageView;

import com.baidu.faceplay.facecore.model.VideoSource;
import com.fantasy.fancyu.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The fusion preview decodes the material (Robolectric's extractor and codec shadows fed with
 * bytes), reads each frame back, and its 20 fps render loop draws it into fusion_preview; the first
 * drawn frame becomes the compose cover. (Application: android.app.Application until FacePlayApp
 * compiles.)
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFusionPreviewViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VideoFusionPreviewView preview;

    @After
    public void tearDown() {
        if (preview != null) {
            preview.release();
        }
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
    }

    @Test
    public void playingDrawsDecodedFramesAndKeepsTheFirstAsCover() throws Exception {
        File src = tmp.newFile("clip.mp4");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32);
        video.setLong(MediaFormat.KEY_DURATION, 2000000L);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.getPath()), video, new byte[2048]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.getPath()), audio, new byte[256]);
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, copy));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(256, 256, copy));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_video_fusion);
        preview = (VideoFusionPreviewView) activity.findViewById(R.id.preview_view);
        ImageView fused = (ImageView) activity.findViewById(R.id.fusion_preview);

        VideoSource source = new VideoSource();
        source.id = 7;
        source.videoPath = src.getPath();
        // a material whose landmarks were never generated: live detection is used instead
        source.landmarksPath = new File(tmp.getRoot(), "clip_mp4.lmks").getPath();
        preview.setAspectRatio(4, 3);
        preview.setVideo(source);
        assertNotNull("loading background until decoding starts", preview.getBackground());
        preview.startPlayback();

        long deadline = System.currentTimeMillis() + 15000;
        while (preview.getFirstFrameBitmap() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("a decoded frame was drawn", preview.getFirstFrameBitmap());
        assertNull("loading background cleared once decoding started", preview.getBackground());
        assertSame(preview.getFirstFrameBitmap(), ((BitmapDrawable) fused.getDrawable()).getBitmap());
    }
}
