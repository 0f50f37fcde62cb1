/*
 * Starts the compose screen from an intent carrying a VideoSource and polls its progress label
 * until it reads finished or failed. The first test feeds a two-track clip through copy decoders
 * and encoders, then checks the progress bar, the collection entry, its output and thumbnail
 * files, and that destroying the activity keeps the output. The second test runs a missing path
 * and a video-only clip and expects the failure text for each. awaitText lets background work go
 * on while it advances the main looper.
 */
package com.baidu.faceplay.ui.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.faceplay.facecore.model.VideoSource;
import com.baidu.faceplay.ui.drawer.collect.CollectionManager;
import com.baidu.faceplay.ui.drawer.collect.model.FaceVideoItem;
import com.fantasy.fancyu.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The compose screen runs FaceComposer over the material (Robolectric's extractor, codec and muxer
 * shadows fed with bytes): progress is shown, the MP4 and its thumbnail are written under the
 * facevideo folder, and the finished video is added to the collection.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoComposeActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Codec and extractor registrations are static in the shadows, so both are reset after each
     * test.
     */
    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
    }

    @Test
    public void composesTheMaterialAndAddsItToTheCollection() throws Exception {
        File src = tmp.newFile("clip.mp4");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32);
        video.setLong(MediaFormat.KEY_DURATION, 2000000L);
        // Bit rate and frame rate are set on the source formats along with the duration, for the
        // composer to read.
        video.setInteger(MediaFormat.KEY_BIT_RATE, 100000);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1);
        audio.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.getPath()), video, new byte[2048]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.getPath()), audio, new byte[256]);
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, copy));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(256, 256, copy));
        // 32*32*3/2 = 1536 bytes, one 32x32 frame at 1.5 bytes per pixel, sizes the video encoder
        // buffers.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(32 * 32 * 3 / 2, 32 * 32 * 3 / 2, copy));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1024, 1024, copy));

        VideoSource source = new VideoSource();
        source.id = 7;
        source.name = "clip";
        source.videoPath = src.getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoComposeActivity.class);
        // video_info is the extra the activity reads its source from.
        intent.putExtra("video_info", source);
        ActivityController<VideoComposeActivity> controller =
                Robolectric.buildActivity(VideoComposeActivity.class, intent).setup();
        Activity activity = controller.get();
        TextView progress = (TextView) activity.findViewById(R.id.compose_progress_text);

        String finished = activity.getString(R.string.compose_finished);
        // awaitText returns the label's final text, so a timeout shows what the label read rather
        // than a bare failure.
        assertEquals(finished, awaitText(progress, finished));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.compose_progress_bar)).getProgress());

        List<FaceVideoItem> videos = CollectionManager.getInstance(activity).getVideos();
        assertEquals(1, videos.size());
        FaceVideoItem item = videos.get(0);
        // The path is used as the assert message so a failure names the file; the name must hold
        // the source name followed by a dash under facevideo.
        assertTrue(item.originPath, item.originPath.contains("/facevideo/clip-") && new File(item.originPath).length() > 0);
        assertTrue(item.thumbPath, new File(item.thumbPath).isFile());
        // Destroying the activity after it finished must not remove the output file.
        controller.destroy();
        assertTrue("finished output is kept", new File(item.originPath).isFile());
    }

    @Test
    public void aSourceThatCannotBeComposedReportsFailure() throws Exception {
        File silent = tmp.newFile("silent.mp4");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32);
        video.setLong(MediaFormat.KEY_DURATION, 2000000L);
        // Only a video track and a video decoder are registered, with no encoders, for the second
        // case.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(silent.getPath()), video, new byte[2048]);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // a file that is not there, then a clip without audio (no audio format for the encoder)
        for (String path : new String[] {tmp.getRoot() + "/missing.mp4", silent.getPath()}) {
            VideoSource source = new VideoSource();
            source.videoPath = path;
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoComposeActivity.class);
            intent.putExtra("video_info", source);
            Activity activity = Robolectric.buildActivity(VideoComposeActivity.class, intent).setup().get();
            String failed = activity.getString(R.string.compose_failed);
            // The path is the assert message, so a failure names the case that did not report
            // failure.
            assertEquals(path, failed, awaitText((TextView) activity.findViewById(R.id.compose_progress_text), failed));
        }
    }

    /**
     * Polls for at most 20 seconds: each pass sleeps 20 ms of real time so work on other threads
     * can move on, then advances the paused main looper by 50 ms to run posted UI updates;
     * contentEquals compares the CharSequence directly.
     */
    private static String awaitText(TextView view, String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!text.contentEquals(view.getText()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        return view.getText().toString();
    }
}
