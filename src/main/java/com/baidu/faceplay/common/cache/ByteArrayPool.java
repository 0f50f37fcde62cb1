/*
 * Reuses byte arrays by keeping released entries in two views of one set: freeList in release
 * order for eviction, and sortedItems in ascending size for best-fit lookup. obtain hands out the
 * smallest pooled entry at least as long as requested, or allocates a new one. recycle adds an
 * entry back, then evicts the oldest released entries until the pooled bytes fit within maxSize.
 */
package com.baidu.faceplay.common.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ByteArrayPool {
    /** 按byte从小到达排列 */
    protected static final Comparator<PooledBytes> SIZE_COMPARATOR = new Comparator<PooledBytes>() {
        @Override
        public int compare(PooledBytes lhs, PooledBytes rhs) {
            return lhs.size() - rhs.size();
        }
    };
    /** 最大byte容量 */
    private final int maxSize;
    /** 空闲队列 */
    private List<PooledBytes> freeList = new LinkedList<PooledBytes>();
    /** 已存在的byte数据 */
    private List<PooledBytes> sortedItems = new ArrayList<PooledBytes>(64);
    /** 当前byte占用容量 */
    private int currentSize = 0;

    public ByteArrayPool(int maxSize) {
        this.maxSize = maxSize;
    }

    /** 保证pool中的已存在的byte容量保持在设定的容量大小之下 */
    private synchronized void trimToSize() {
        while (currentSize > maxSize) {
            // The oldest recycled entry goes first. For example, with maxSize 100, recycling 60
            // then 50 gives 110, so the 60 is evicted, leaving 50.
            final PooledBytes pooledBytes = freeList.remove(0);
            sortedItems.remove(pooledBytes);
            currentSize -= pooledBytes.size();
        }
    }

    /**
     * The returned array can be longer than len; with a pooled 64-byte entry, obtain(10) returns
     * those 64 bytes, and with none fitting, a new array of exactly len is made.
     */
    public synchronized PooledBytes obtain(int len) {
        PooledBytes pooledBytes;
        for (int i = 0; i < sortedItems.size(); i++) {
            pooledBytes = sortedItems.get(i);
            if (pooledBytes.size() >= len) {
                currentSize -= pooledBytes.size();
                sortedItems.remove(i);
                freeList.remove(pooledBytes);
                return pooledBytes;
            }
        }
        return new ByteArrayEntry(this, new byte[len]);
    }

    /** 回收所有byte */
    public synchronized void clear() {
        freeList.clear();
        sortedItems.clear();
        currentSize = 0;
    }

    /** 添加一个byte到pool中 */
    public synchronized void recycle(PooledBytes bytes) {
        if (bytes == null) {
            return;
        }
        // An entry larger than maxSize could never fit, so it is dropped rather than stored.
        if (bytes.size() > maxSize) {
            return;
        }
        freeList.add(bytes);
        int pos = Collections.binarySearch(sortedItems, bytes, SIZE_COMPARATOR);
        if (pos < 0) {
            pos = -pos - 1;
        }
        sortedItems.add(pos, bytes);
        currentSize += bytes.size();
        trimToSize();
    }

}
