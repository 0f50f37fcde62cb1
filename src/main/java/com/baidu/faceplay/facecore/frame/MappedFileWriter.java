/*
 * Writes ints and shorts to a file through memory-mapped regions of its channel. writeInts targets
 * an absolute offset and leaves the append position alone, while appendShorts writes at the
 * current position and advances it, so a fixed header and appended records can share one file.
 */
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
 * Writes data to a memory mapped file.
 */
public class MappedFileWriter implements Closeable {

    private int position;

    private FileChannel channel;

    public MappedFileWriter(File filePath) throws FileNotFoundException {
        // The file is scheduled for deletion when the virtual machine exits normally.
        filePath.deleteOnExit();
        channel = new RandomAccessFile(filePath, "rw").getChannel();
    }

    public void setPosition(int position) {
        this.position = position;
    }


    public void writeInts(int position, int[] array) throws IOException {
        // Four bytes per int, so an 8-int header maps 32 bytes; a READ_WRITE mapping past the end
        // of the file grows the file.
        int capacity = array.length << 2;
        ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, position, capacity);
        for (int v : array) {
            buffer.putInt(v);
        }
    }

    public void appendShorts(int[] array) throws IOException {
        int capacity = array.length << 1;
        ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, position, capacity);
        for (int v : array) {
            // Each int is narrowed to 16 bits, so 70000 would be stored as 4464.
            buffer.putShort((short) v);
        }
        // Two bytes per value, so a 144-value record advances the position by 288.
        position += capacity;
    }

    @Override
    public void close() {
        IoUtils.close(channel);
    }
}
