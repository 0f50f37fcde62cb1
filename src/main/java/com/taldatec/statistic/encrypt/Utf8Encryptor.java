/*
 * Pass-through used when no encryption applies: returns the text's UTF-8 bytes unchanged.
 */
package com.taldatec.statistic.encrypt;

import java.io.UnsupportedEncodingException;

public class Utf8Encryptor implements Encryptor {

    @Override
    public byte[] encrypt(String content) throws UnsupportedEncodingException {
        return content.getBytes("utf-8");
    }

}
