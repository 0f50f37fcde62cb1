package com.baidu.faceplay.common.format2;

/**
 * An LRU cache where every entry weighs 1, so maxSize is a count of entries.
 */
public class StringLruCache extends android.support.v4.h.f {
    public StringLruCache(int maxSize) {
        super(maxSize);
    }

    protected int weight(String pKey, String pValue) {
        return 1;
    }

    @Override
    protected int b(Object key, Object value) {
        return weight((String) key, (String) value);
    }
}
