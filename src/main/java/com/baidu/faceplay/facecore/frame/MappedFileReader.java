package com.baidu.faceplay.facecore.frame;

import com.taldatec.common.file.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Read data from a memory mapped file.
 */
public class MappedFileReader implements Closeable {

    private int position;
    private FileChannel channel;

    public MappedFileReader(File filePath) throws FileNotFoundException {
        channel = new RandomAccessFile(filePath, "r").getChannel();
    }

    /**
     * @param count
     * @return the content with length {@code count}, or null if EOF.
     * @throws IOException
     */
    public int[] readInts(int count) throws IOException {
        int[] array;
        if (position >= channel.size()) {
            array = null;
        } else {
            array = new int[count];
            // 4 bytes per int; for example, 8 ints map 32 bytes.
            int capacity = count << 2;
            // Only a position at or past the end of the file counts as end of file; a short final
            // record is not caught here.
            ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, position, capacity);
            for (int i = 0; i < array.length; i++) {
                array[i] = buffer.getInt();
            }
            position += capacity;
        }
        return array;
    }

    /**
     * @param count
     * @return the content with length {@code count}, or null if EOF.
     * @throws IOException
     */
    public int[] readShorts(int count) throws IOException {
        int[] array;
        if (position >= channel.size()) {
            array = null;
        } else {
            array = new int[count];
            // 2 bytes per short; for example, 144 shorts map 288 bytes.
            int capacity = count << 1;
            ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, position, capacity);
            for (int i = 0; i < array.length; i++) {
                // Each short is widened with its sign, so -1 reads back as -1.
                array[i] = buffer.getShort();
            }
            position += capacity;
        }
        return array;
    }



    @Override
    public void close() {
        IoUtils.close(channel);
    }
}
