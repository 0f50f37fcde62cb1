/*
 * Int array lease whose release returns it to its pool.
 */
package com.baidu.faceplay.common.cache;

public interface PooledInts {
    public int[] getInts();
    public int size();
    public void release();
}
