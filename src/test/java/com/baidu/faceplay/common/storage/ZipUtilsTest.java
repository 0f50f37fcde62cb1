/*
 * Tests ZipUtils.unzip against archives built during the test. Entries with folder paths must be
 * written under the target folder with their bytes unchanged. An entry whose name climbs out of
 * the target with ".." must make unzip throw IOException without the file appearing beside the
 * target.
 */
package com.baidu.faceplay.common.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes alternating name and content pairs. Each call creates m.zip, and
     * TemporaryFolder.newFile throws if that file already exists, so each test builds only one
     * archive.
     */
    private File zip(String... namesAndContents) throws IOException {
        File zip = tmp.newFile("m.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void unzipsAMaterialIntoItsFolder() throws IOException {
        // Both entries sit under "7/", so unzip has to create that subfolder itself.
        File zip = zip("7/7.mp4", "video", "7/7.mp4.lmks", "landmarks");
        File target = tmp.newFolder("out");
        ZipUtils.unzip(zip.getPath(), target.getPath());
        assertArrayEquals("video".getBytes("UTF-8"), Files.readAllBytes(new File(target, "7/7.mp4").toPath()));
        assertArrayEquals("landmarks".getBytes("UTF-8"), Files.readAllBytes(new File(target, "7/7.mp4.lmks").toPath()));
    }

    @Test
    public void refusesAnEntryOutsideTheTarget() throws IOException {
        File zip = zip("../evil.txt", "x");
        File target = tmp.newFolder("out");
        try {
            ZipUtils.unzip(zip.getPath(), target.getPath());
            fail("an entry outside the target dir must fail the unzip");
        } catch (IOException expected) {
            // The temporary root is the parent of out, where "../evil.txt" would have landed.
            assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        }
    }
}
