/*
 * Encryption choices for statistics data, each with a fixed integer code from 0 to 3.
 */
package com.taldatec.statistic.encrypt;

public enum EncryptType {

    BASE64(0),
    NONE(1),
    AES(2),
    XOR(3);

    EncryptType(int c) {
        code = c;
    }

    private int code;

    public int getCode() {
        return code;
    }
}
