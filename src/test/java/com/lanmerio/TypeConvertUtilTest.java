/*
 * Checks that TypeConvertUtil.sDecodeAES256 takes a Base64 payload whose first 16 bytes are the
 * AES-CBC IV and whose rest is the ciphertext, and returns the plaintext, or an empty string when
 * the payload is too short to hold an IV.
 */
package com.lanmerio;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypeConvertUtilTest {
    /**
     * 32 ASCII characters, so a 32-byte key and AES-256.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";

    @Test
    public void decodesTheCiphertextAfterTheIv() throws Exception {
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal("lock payload 42".getBytes(StandardCharsets.UTF_8));
        // The 15-byte plaintext pads to one 16-byte block, so the payload is 16 IV bytes then 16
        // cipher bytes, 32 in all.
        byte[] payload = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(cipherText, 0, payload, iv.length, cipherText.length);

        assertEquals("lock payload 42", TypeConvertUtil.sDecodeAES256(Base64.encodeToString(payload, Base64.DEFAULT), KEY));
        // shorter than the IV
        assertEquals("", TypeConvertUtil.sDecodeAES256(Base64.encodeToString(new byte[15], Base64.DEFAULT), KEY));
    }
}
