/*
 * Wraps AES for the BLE link and for server strings, and adds hex formatting and a GMT date
 * string. Encrypt and Decrypt use AES in ECB mode without padding and return null on any failure,
 * so callers must check the result. sDecodeAES256 expects Base64 text that carries a 16-byte IV
 * before the cipher text.
 */
package lanmerio.utils;

import android.util.Base64;
import android.util.Log;

import com.scottyab.aescrypt.AESCrypt;

import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SystemUtils {

    public static byte[] Decrypt(byte[] value, byte[] key) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            // Without padding, value must be a whole number of 16-byte blocks and key must be 16,
            // 24 or 32 bytes; otherwise the catch returns null, so a 20-byte value gives null.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] Encrypt(byte[] value, byte[] key) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            //AES/ECB/NoPadding
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static String bytes2HexString(byte[] b) {
        String ret = "";

        for(int i = 0; i < b.length; ++i) {
            // Masking with 255 turns negative bytes positive, so -1 becomes "ff"; single digits
            // get a leading zero, so {0x0A, (byte)0xFF} gives "0A:FF" and an empty array gives "".
            String hex = Integer.toHexString(b[i] & 255);
            if(hex.length() == 1) {
                hex = '0' + hex;
            }

            ret = ret + hex.toUpperCase();
            if(i != b.length - 1) {
                ret = ret + ":";
            }
        }

        return ret;
    }

    public static String getStringDate() { Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("");
        formatter.setTimeZone(TimeZone.getTimeZone("gmt"));//设置时区
        return formatter.format(currentTime); }


    public static String sDecodeAES256(String s, String key) {
        String ret = "";

        try {
            byte[] org = Base64.decode(s, Base64.DEFAULT);

            // first 16 bytes are the IV, the rest is the cipher text
            byte[] iv = new byte[16];
            // Input that decodes to fewer than 16 bytes throws an unchecked exception here, which
            // the GeneralSecurityException catch does not cover.
            System.arraycopy(org, 0, iv, 0, 16);

            byte[] source = new byte[org.length - 16];
            System.arraycopy(org, 16, source, 0, source.length);

            SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");

            byte[] data = AESCrypt.decrypt(spec, iv, source);

            ret = new String(data);
            Log.d("", "");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        // After a security failure, the result stays an empty string.
        return ret;
    }
}
