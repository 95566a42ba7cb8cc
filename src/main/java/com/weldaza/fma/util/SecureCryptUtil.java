/*
 * Encrypts and decrypts strings with a key derived from a passphrase string. encrypt draws a fresh
 * IV on every call, so the same text and key give different outputs each time. decrypt splits the
 * first 16 decoded bytes back off as the IV and decrypts the rest. Both sides must use the same
 * key string and this exact layout.
 */
package com.weldaza.fma.util;

import android.util.Base64;
import android.util.Log;

import com.weldaza.fma.constants.LogConstants;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the first 16 bytes of SHA-256(key) as the key. The random 16-byte IV
 * is put in front of the cipher text and the whole is Base64 encoded without line breaks.
 * Neither method throws: on failure they return null.
 */
public class SecureCryptUtil {

    private static final String TAG = SecureCryptUtil.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * The AES block size; both the IV and the derived key are 16 bytes, giving AES-128.
     */
    private static final int IV_LENGTH = 16;

    public static String encrypt(String plainText, String key) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(UTF_8));
            // Layout is the 16 IV bytes followed by the cipher text. For example, a 5-byte text
            // pads to 16 bytes, giving 32 bytes in total and 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            if (LogConstants.DEBUG) Log.d(TAG, "encrypt failed", e);
            return null;
        }
    }

    public static String decrypt(String cipherText, String key) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Input shorter than 16 bytes makes IvParameterSpec throw, and decrypt returns null; a
            // wrong key usually fails the padding check and also returns null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF_8);
        } catch (Exception e) {
            if (LogConstants.DEBUG) Log.d(TAG, "decrypt failed", e);
            return null;
        }
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        // A null key throws NullPointerException here, which both callers catch, so they return
        // null.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8));
        // Only the first 16 of the 32 hash bytes are kept.
        byte[] keyBytes = new byte[16];
        System.arraycopy(hash, 0, keyBytes, 0, keyBytes.length);
        return new SecretKeySpec(keyBytes, "AES");
    }
}
