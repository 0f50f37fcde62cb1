/*
 * Byte array lease whose release returns it to its pool.
 */
package com.baidu.faceplay.common.cache;

public interface PooledBytes {
    public byte[] getBytes();
    public int size();
    public void release();
}
