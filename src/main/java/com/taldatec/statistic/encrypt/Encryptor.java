/*
 * Turns statistics text into output bytes; each implementation chooses the transform.
 */
package com.taldatec.statistic.encrypt;

import java.io.UnsupportedEncodingException;

public interface Encryptor {

    byte[] encrypt(String content) throws UnsupportedEncodingException;

}
