/*
 * Encodes text as Base64 bytes, using the platform default charset and Android's DEFAULT flags.
 */
package com.taldatec.statistic.encrypt;

import android.util.Base64;

public class Base64Encryptor implements Encryptor {

    @Override
    public byte[] encrypt(String content) {
        return Base64.encode(content.getBytes(), Base64.DEFAULT);
    }

}
