/*
 * Turns a string into URL-ready ciphertext in a single call, with a fresh Cipher each time and no
 * state kept between calls. A key or IV of the wrong size makes init throw; that exception is a
 * GeneralSecurityException, so it is logged and the method returns null.
 */
package com.example.anypass_sdk.aes256;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Util {

    /**
     * AES/CBC/PKCS5Padding with the UTF-8 bytes of key (32) and iv (16). The result is URL-safe
     * Base64 without line breaks, or null when encryption fails.
     */
    public static String encrypt(String key, String iv, String value) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // PKCS5 padding rounds up to 16-byte blocks; for example, a 5-byte value becomes one
            // 16-byte block, which encodes to 24 Base64 characters including "==".
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e("AnyPassSDK", "encrypt: " + e);
            return null;
        }
    }
}
