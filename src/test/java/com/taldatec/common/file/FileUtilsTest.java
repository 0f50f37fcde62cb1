/*
 * Checks that FileUtils.isGzipStream on a FileInputStream leaves the stream's position where it
 * was. The test writes gzip bytes to a temporary file, probes the stream, then reads it to the end
 * and compares the result with every byte written.
 */
package com.taldatec.common.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gzipCheckOnAFileStreamLeavesItToBeReadWhole() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so gz holds the complete compressed bytes
        // before they are copied to the file.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("material list".getBytes("UTF-8"));
        }
        File file = tmp.newFile("list.gz");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(gz.toByteArray());
        }
        try (FileInputStream in = new FileInputStream(file)) {
            assertTrue(FileUtils.isGzipStream(in));
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The loop reads until read returns -1; with a non-empty buffer a read never returns 0
            // before the end.
            for (int n; (n = in.read(buf)) > 0; ) read.write(buf, 0, n);
            // Equality with the full compressed bytes, header included, shows the check consumed
            // nothing.
            assertArrayEquals(gz.toByteArray(), read.toByteArray());
        }
    }
}
