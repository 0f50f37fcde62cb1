/*
 * Wraps an int array for IntArrayPool; the package-private constructor requires a pool, so release
 * always hands the entry to the pool that created it.
 */
package com.baidu.faceplay.common.cache;

public class IntArrayEntry implements PooledInts {
    private IntArrayPool pool;
    private int[] ints;

    IntArrayEntry(IntArrayPool pool, int[] ints) {
        if (pool == null || ints == null) {
            throw new NullPointerException();
        }
        this.pool = pool;
        this.ints = ints;
    }

    @Override
    public int[] getInts() {
        return ints;
    }

    @Override
    public int size() {
        return ints.length;
    }

    @Override
    public void release() {
        if (pool != null) {
            pool.recycle(this);
        }
    }

}
