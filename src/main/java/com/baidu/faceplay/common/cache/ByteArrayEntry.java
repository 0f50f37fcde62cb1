/*
 * Wraps a byte array so it can go back to a ByteArrayPool; size is the array length, and release
 * recycles the entry into its pool.
 */
package com.baidu.faceplay.common.cache;

public class ByteArrayEntry implements PooledBytes {
    private ByteArrayPool pool;
    private byte[] bytes;

    public ByteArrayEntry(ByteArrayPool pool, byte[] bytes) {
        if (pool == null || bytes == null) {
            throw new NullPointerException();
        }
        this.pool = pool;
        this.bytes = bytes;
    }

    /**
     * With no pool, release does nothing and the array is simply dropped.
     */
    public ByteArrayEntry(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException();
        }
        this.bytes = bytes;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int size() {
        return bytes.length;
    }

    @Override
    public void release() {
        if (pool != null) {
            pool.recycle(this);
        }
    }
}
