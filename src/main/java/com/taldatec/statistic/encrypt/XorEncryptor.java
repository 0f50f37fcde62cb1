/*
 * XORs the UTF-8 bytes of the text with a repeating 16-entry key.
 */
package com.taldatec.statistic.encrypt;

import java.io.UnsupportedEncodingException;

public class XorEncryptor implements Encryptor {

    public static final String TAG = XorEncryptor.class.getSimpleName();

    private int[] key = new int[]
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public byte[] xor(String content) throws UnsupportedEncodingException {
        byte[] b = content.getBytes("utf-8");
        // The key index cycles every 16 bytes, so index 17 uses key[1]. The array is changed in
        // place, which touches only this call's data because getBytes returns a new array each
        // time.
        for (int i = 0; i < b.length; i++) {
            int m = i % 16;
            b[i] = (byte) (b[i] ^ key[m]);
        }
        return b;
    }

    @Override
    public byte[] encrypt(String content) throws UnsupportedEncodingException {
        return xor(content);
    }

}
