/*
 * Singleton that encrypts statistics text with the encryptor matching the type configured in
 * StatAgent. The encryptor is created on the first encrypt call and kept, so changing the
 * configured type afterwards has no effect on this instance.
 */
package com.taldatec.statistic.encrypt;

import com.taldatec.statistic.StatAgent;
import com.taldatec.statistic.util.StatLog;

import java.io.UnsupportedEncodingException;

public class EncryptManager {
    public static final boolean DEBUG = StatAgent.isLogEnabled();
    public static final String TAG = "Stat-" + EncryptManager.class.getSimpleName();

    private Encryptor encryptor;

    private static EncryptManager mInstance;

    private EncryptManager() {
    }

    /**
     * Synchronized so two threads cannot create separate instances.
     */
    public static synchronized EncryptManager getInstance() {
        if (mInstance == null) {
            mInstance = new EncryptManager();
        }
        return mInstance;
    }

    private static Encryptor createEncryptor() {
        EncryptType encryptType = StatAgent.getEncryptMethod();
        Encryptor encryptor;
        if (EncryptType.BASE64 == encryptType) {
            encryptor = new Base64Encryptor();
        } else if (EncryptType.AES == encryptType) {
            encryptor = new AESEncrypt();
        } else if (EncryptType.XOR == encryptType) {
            encryptor = new XorEncryptor();
        } else {
            // NONE and any unlisted type, including null, fall back to plain UTF-8 bytes.
            encryptor = new Utf8Encryptor();
        }
        if (DEBUG) StatLog.logDebug(TAG, "encryptType=" + encryptType + " createEncrypt=" + encryptor.getClass()
                .getSimpleName());

        return encryptor;
    }

    public byte[] encrypt(String content) throws
            UnsupportedEncodingException {
        if (encryptor == null) {
            encryptor = createEncryptor();
        }
        return encryptor.encrypt(content);
    }
}
