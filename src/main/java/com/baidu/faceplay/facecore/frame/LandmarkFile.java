/*
 * Reads and writes a binary file of per-face landmark records. A 32-byte header of eight ints
 * holds the magic, face count, version and written count, then four zeros; each record after it is
 * 144 values stored as 16-bit shorts. Writing lazily opens a writer at offset 32, and
 * writeHeader(true) then puts the header with the final count at offset 0. Reading lazily
 * validates the header and returns records until the file ends, checking the number read against
 * the header's count.
 */
package com.baidu.faceplay.facecore.frame;

import com.taldatec.common.file.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class LandmarkFile implements Closeable {
    private final int magic = 0x1cd328f9;
    private final int version = 0x1;
    /**
     * Written into the header only; reading does not check it.
     */
    private final int faceCount;
    private File file;
    /**
     * When writing, the count of appended records; when reading, replaced by the header's count
     * and compared with readCount at the end of the file.
     */
    private int writtenCount;
    private MappedFileWriter writer;

    private MappedFileReader reader;
    private int readCount;

    public LandmarkFile(File file, int faceCount) {
        this.file = file;
        this.faceCount = faceCount;
    }

    private boolean isSupportedVersion(int version) {
        return true;
    }

    private int[] buildHeader() {
        return new int[]{
                magic,
                faceCount,
                version,
                writtenCount,
                0,
                0,
                0,
                0
        };
    }

    private void readHeader() throws IOException {
        int[] header = reader.readInts(8);
        if (header == null) {
            throw new IOException("The file is empty!");
        }
        int magic = header[0];
        if (magic != this.magic) {
            throw new IOException("The magic of the file is not match!");
        }
        int version = header[2];
        if (!isSupportedVersion(version)) {
            throw new IOException("The version of the file is unsupported!");
        }
        writtenCount = header[3];
    }

    /**
     * Does nothing unless force is true and a record has been appended, since appending creates
     * the writer; IO errors are printed, not thrown.
     */
    public void writeHeader(boolean force) {
        if (force && writer != null) {
            int[] header = buildHeader();
            try {
                writer.writeInts(0, header);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void appendLandmarks(int[] landmarks) throws IOException {
        if (landmarks.length != 144) {
            throw new IllegalArgumentException("The length of landmarks must be 72");
        }
        if (writer == null) {
            writer = new MappedFileWriter(file);
            // Records start after the 32-byte header, leaving that slot for writeHeader.
            writer.setPosition(32);
        }
        writer.appendShorts(landmarks);
        writtenCount += 1;
    }

    /**
     * @return The landmarks of a single face, may be null if no more.
     * @throws IOException
     */
    public int[] readLandmarks() throws IOException {
        if (reader == null) {
            reader = new MappedFileReader(file);
            readHeader();
        }
        // A record is 144 shorts, or 288 bytes; null means the reader has reached the end of the
        // file.
        int[] landmarks = reader.readShorts(144);
        if (landmarks == null) {
            // Reaching the end after a different number of records than the header's count throws
            // instead of returning null.
            if (readCount != writtenCount) {
                throw new IOException("The faceCount of the file is not match!");
            }
        } else {
            readCount += 1;
        }
        return landmarks;
    }

    @Override
    public void close() {
        IoUtils.close(reader);
        IoUtils.close(writer);
    }
}
