package com.baidu.faceplay.facecore.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The landmark lookup the fusion preview and the composer rest on: a `.lmks` file written as the
 * printer view writes it gives each frame index its record, a record of -1 (no face) or an index
 * past the end gives no face, and a file whose header count does not match, or an empty one, gives
 * no landmarks.
 */
@RunWith(RobolectricTestRunner.class)
public class LandmarksReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int[] record(int value) {
        int[] marks = new int[144];
        Arrays.fill(marks, value);
        return marks;
    }

    @Test
    public void framesMapToRecordsAndMissingFacesGiveNull() throws Exception {
        File file = new File(tmp.getRoot(), "clip_mp4.lmks");
        LandmarkFile writer = new LandmarkFile(file, 7);
        writer.appendLandmarks(record(12));
        writer.appendLandmarks(record(-1));
        writer.appendLandmarks(record(34));
        writer.writeHeader(true);
        writer.close();

        LandmarksReader reader = new LandmarksReader(file.getPath(), 7);
        assertTrue(reader.hasLandmarks());
        assertArrayEquals(record(12), reader.getLandmarks(0));
        assertNull("frame without a face", reader.getLandmarks(1));
        assertArrayEquals(record(34), reader.getLandmarks(2));
        assertNull(reader.getLandmarks(3));
        assertNull(reader.getLandmarks(-1));
    }

    @Test
    public void fileWithoutItsHeaderCountGivesNoLandmarks() throws Exception {
        File file = new File(tmp.getRoot(), "unfinished.lmks");
        LandmarkFile writer = new LandmarkFile(file, 7);
        writer.appendLandmarks(record(12));
        // header written before the last record: the count no longer matches
        writer.writeHeader(true);
        writer.appendLandmarks(record(34));
        writer.close();

        assertFalse(new LandmarksReader(file.getPath(), 7).hasLandmarks());
        assertFalse(new LandmarksReader(new File(tmp.getRoot(), "none.lmks").getPath(), 7).hasLandmarks());
        assertFalse(new LandmarksReader(tmp.newFile("empty.lmks").getPath(), 7).hasLandmarks());
    }
}
