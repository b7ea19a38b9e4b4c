package com.lormeren.appengine.configuration;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM decryption of a response body: Base64 of a 12-byte IV followed by the ciphertext and
 * its 16-byte tag, authenticated with the associated data.
 */
public class IAGCipher {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static String decrypt(byte[] key, byte[] associatedData, String body) throws Exception {
        byte[] data = Base64.decode(body.trim(), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(data, 0, IV_LENGTH)));
        cipher.updateAAD(associatedData);
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
