/*
 * Encrypts and decrypts strings with one process-wide AES key in CBC mode. Each result carries its
 * own random IV, so equal plain texts give different outputs, and decryptAesCbc reads back the
 * layout encryptAesCbc writes.
 */
package com.obsatro.util.security;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC string encryption. A result is Base64 of a random 16-byte IV followed by the
 * PKCS#5-padded cipher text. The key is set once by SecureSharedPreferences.init.
 */
public final class Crypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALGORITHM = "AES";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Set only through init, which SecureSharedPreferences.init calls; both methods use whatever
     * key was set last.
     */
    private static SecretKeySpec sKey;

    private Crypto() {
    }

    static void init(final byte[] key) {
        sKey = new SecretKeySpec(key, ALGORITHM);
    }

    public static String encryptAesCbc(final String plainText) {
        try {
            final byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, sKey, new IvParameterSpec(iv));
            final byte[] encrypted = cipher.doFinal(plainText.getBytes(UTF_8));
            // Example: "abc" is 3 bytes, padded to 16 cipher bytes; with the 16-byte IV that is 32
            // bytes, which Base64 without line breaks writes as 44 characters.
            final byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decryptAesCbc(final String encryptedText) {
        try {
            final byte[] data = Base64.decode(encryptedText, Base64.NO_WRAP);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 bytes are the IV and the rest is the cipher text. Any decryption
            // failure reported as a GeneralSecurityException is rethrown unchecked as
            // IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, sKey, new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
