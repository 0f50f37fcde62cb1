/*
 * LRU cache of strings in which every entry weighs 1 unless weight is overridden, so maxSize
 * counts entries.
 */
package com.baidu.faceplay.common.format2;

public class StringLruCache extends android.support.v4.util.LruCache<String, String> {
    public StringLruCache(int maxSize) {
        super(maxSize);
    }

    protected int weight(String key, String value) {
        return 1;
    }

    @Override
    protected int sizeOf(String key, String value) {
        return weight(key, value);
    }
}
