/*
 * Checks ByteArrayPool's reuse rules. A released array is handed back for any request it can hold,
 * and keeps its own size. Once released arrays exceed the pool's byte limit, the oldest is
 * dropped.
 */
package com.baidu.faceplay.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ByteArrayPoolTest {

    @Test
    public void releasedBufferIsReusedForASmallerRequest() {
        ByteArrayPool pool = new ByteArrayPool(1024);
        PooledBytes first = pool.obtain(100);
        byte[] array = first.getBytes();
        first.release();
        PooledBytes again = pool.obtain(50);
        assertSame(array, again.getBytes());
        // The size stays 100, the reused array's size, although only 50 was asked for.
        assertEquals(100, again.size());
        // taken out of the pool: the next request allocates anew
        assertNotSame(array, pool.obtain(50).getBytes());
    }

    @Test
    public void oldestFreeBufferIsEvictedPastMaxSize() {
        // With a limit of 150, two released 100-byte arrays make 200, so one must go. a, released
        // first, is the one dropped.
        ByteArrayPool pool = new ByteArrayPool(150);
        PooledBytes a = pool.obtain(100);
        PooledBytes b = pool.obtain(100);
        a.release();
        b.release();
        // a was evicted to keep the pool under 150 bytes; b stays
        assertSame(b.getBytes(), pool.obtain(100).getBytes());
        assertNotSame(a.getBytes(), pool.obtain(100).getBytes());
    }
}
