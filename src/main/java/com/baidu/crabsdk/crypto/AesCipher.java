/*
 * Encrypts a string with AES in CBC mode and returns it as Base64 text. Because the cipher is
 * asked for no padding, the plaintext is padded with zero bytes by hand. One key string supplies
 * both the AES key and the IV, so it must be at least 16 characters long.
 */
package com.baidu.crabsdk.crypto;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密工具类
 */
@SuppressLint("NewApi")
public final class AesCipher {
	/**
	 * Base64.DEFAULT breaks long output into lines and ends it with a newline, so the result can
	 * hold line breaks.
	 */
	public static String encryptBase64(String str,String AesKey){
		byte[] aesdata= encryptAes(str,AesKey);
		String encryptString= Base64.encodeToString(aesdata, Base64.DEFAULT);
		CrabLog.debug(encryptString);
		return encryptString;
	}
	private static Key buildKey(String password) {
		try {

			return new SecretKeySpec(password.getBytes(), "AES");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns null if any step throws, for example when the key is shorter than 16 characters.
	 * Example: 20 plaintext bytes with a 16-byte block grow to 32, and the last 12 are zeros.
	 * Empty input stays empty.
	 */
	private static byte[] encryptAes(String cleartext,String key) {
		byte[] encrypted=null;
		try {
			// 密钥取前16个字符，IV取后16个字符
			String insideKey=key.substring(0, 16);
			String insideIv=key.substring(key.length() - 16, key.length());

			Key AesKey=buildKey(insideKey);
			Cipher cipher = Cipher
					.getInstance("AES/CBC/NoPadding");
			int blockSize = cipher.getBlockSize();
			byte[] dataBytes = cleartext.getBytes();
			int plaintextLength = dataBytes.length;
			if (plaintextLength % blockSize != 0) {
				plaintextLength = plaintextLength
						+ (blockSize - (plaintextLength % blockSize));
			}

			byte[] plaintext = new byte[plaintextLength];
			System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);

			cipher.init(Cipher.ENCRYPT_MODE, AesKey, new IvParameterSpec(insideIv.getBytes()));
			encrypted = cipher.doFinal(plaintext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encrypted;
	}
}
