package com.taldatec.statistic.encrypt;

import com.baidu.crabsdk.crypto.AesCipher;

import java.io.UnsupportedEncodingException;

/**
 * AES 加密：AES/CBC，密钥取 KEY 前16个字符，IV 取后16个字符，结果为 Base64 文本（见 AesCipher）。
 * The stats server has to decrypt with the same KEY string.
 */
public class AESEncrypt implements Encryptor {

    public static final String KEY = "f4c3p14y5t4t1571c5k3y0f7h34pp001";

    @Override
    public byte[] encrypt(String content) throws UnsupportedEncodingException {
        return AesCipher.encryptBase64(content, KEY).getBytes("utf-8");
    }

}
