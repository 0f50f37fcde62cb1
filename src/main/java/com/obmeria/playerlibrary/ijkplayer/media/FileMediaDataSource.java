/*
 * Serves a local file to the player as random-access reads through a read-only RandomAccessFile,
 * with the file's length captured once at construction.
 */
package com.obmeria.playerlibrary.ijkplayer.media;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class FileMediaDataSource implements IMediaDataSource {

    private RandomAccessFile file;

    private long size;

    public FileMediaDataSource(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
        this.size = this.file.length();
    }

    @Override
    public void close() throws IOException {

        size = 0;
        file.close();
        file = null;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // The code seeks only when the file pointer is somewhere else, so consecutive reads skip
        // the seek.
        if(file.getFilePointer() != position) {
            file.seek(position);
        }
        // Here, size is the parameter, not the field.
        if(size == 0) {
            return 0;
        }

        return file.read(buffer, offset, size);
    }
}
