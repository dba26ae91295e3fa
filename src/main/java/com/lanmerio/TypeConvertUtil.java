/*
 * Static helpers. One copies a string map into an HTTP RequestParams. The other Base64-decodes a
 * payload, splits it into a 16-byte IV and ciphertext, and AES-decrypts it with the given key,
 * returning an empty string on failure.
 */
package com.lanmerio;

import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.scottyab.aescrypt.AESCrypt;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

/**
 * 類型轉換工具
 */
public class TypeConvertUtil {

    /**
     * Map 轉換 RequestParams
     */
    public static RequestParams sConvertMapToRequestParams(Map<String, String> mParames) {
        RequestParams params = new RequestParams();

        Set<String> keys = mParames.keySet();
        // Entries are added in the map's key-set iteration order; a null map throws before any
        // entry is copied.
        for (String key : keys) {
            params.put(key, mParames.get(key));
        }

        return params;
    }

    /**
     * 解碼 AES256
     */
    public static String sDecodeAES256(String encryptedData, String key) {
        String messageAfterDecrypt = "";
        byte[] data = Base64.decode(encryptedData, Base64.DEFAULT);

        // the first 16 bytes are the IV, the rest is the ciphertext
        byte[] ivbyte = new byte[16];
        // Input that decodes to fewer than 16 bytes yields the empty string; for example, 48
        // decoded bytes split into a 16-byte IV and 32 bytes of ciphertext.
        if (data == null || data.length < ivbyte.length) {
            return messageAfterDecrypt;
        }
        System.arraycopy(data, 0, ivbyte, 0, ivbyte.length);
        byte[] encryptedbyte = new byte[data.length - ivbyte.length];
        System.arraycopy(data, ivbyte.length, encryptedbyte, 0, encryptedbyte.length);
        // The key is taken as default-charset bytes; AES accepts only 16, 24 or 32 of them,
        // otherwise decrypt throws a GeneralSecurityException and the empty string is returned.
        SecretKeySpec secKey = new SecretKeySpec(key.getBytes(), "AES");

        try {
            byte[] decryptBytes = AESCrypt.decrypt(secKey, ivbyte, encryptedbyte);
            // The decrypted bytes become text through the platform default charset.
            messageAfterDecrypt = new String(decryptBytes);
            Log.d("", "");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return messageAfterDecrypt;
    }
}
