package com.taldatec.cache;

/**
 * Global switch of the HTTP response cache ({@link ResponseCache}) that HttpEngine reads and writes
 * through; a request still uses it only with a max age set.
 */
public class CacheSettings {

    public static boolean enabled = true;
}
