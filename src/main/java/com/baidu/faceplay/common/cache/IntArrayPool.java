/*
 * Pools int arrays with the same scheme as the byte pool. freeList keeps release order so the
 * oldest entries are evicted first, sortedItems keeps ascending length for best-fit obtain, and
 * currentSize sums the pooled lengths. Sizes and maxSize count int elements, not bytes.
 */
package com.baidu.faceplay.common.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class IntArrayPool {
    protected static final Comparator<PooledInts> SIZE_COMPARATOR = new Comparator<PooledInts>() {
        @Override
        public int compare(PooledInts i1, PooledInts i2) {
            return i1.size() - i2.size();
        }
    };
    /** 最大容量 */
    private final int maxSize;
    private List<PooledInts> freeList = new LinkedList<PooledInts>();
    private List<PooledInts> sortedItems = new ArrayList<PooledInts>(64);
    private int currentSize = 0;

    public IntArrayPool(int maxSize) {
        this.maxSize = maxSize;
    }

    /** 保证pool中的已存在的容量保持在设定的容量大小之下 */
    private synchronized void trimToSize() {
        while (currentSize > maxSize) {
            PooledInts item = freeList.remove(0);
            sortedItems.remove(item);
            currentSize -= item.size();
        }
    }

    public synchronized PooledInts obtain(int len) {
        PooledInts item;
        // The scan starts from the shortest entry. With pooled lengths 8 and 32, obtain(10)
        // returns the 32 entry; with none long enough, a new array of exactly len is made.
        for (int i = 0; i < sortedItems.size(); i++) {
            item = sortedItems.get(i);
            if (item.size() >= len) {
                currentSize -= item.size();
                sortedItems.remove(i);
                freeList.remove(item);
                return item;
            }
        }
        return new IntArrayEntry(this, new int[len]);
    }

    /** 添加一个Pooled到pool中 */
    public synchronized void recycle(PooledInts ints) {
        if (ints == null) {
            return;
        }
        if (ints.size() > maxSize) {
            return;
        }
        freeList.add(ints);
        int pos = Collections.binarySearch(sortedItems, ints, SIZE_COMPARATOR);
        // A negative result encodes the insertion point as -(pos)-1; when lengths are equal, the
        // new entry goes before the match.
        if (pos < 0) {
            pos = -pos - 1;
        }
        sortedItems.add(pos, ints);
        currentSize += ints.size();
        trimToSize();
    }
}
