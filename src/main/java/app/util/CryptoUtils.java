/*
 * Computes MD5 hex digests, and DES-encrypts or decrypts Base64 strings with a key built once in
 * the static initializer. The static initializer also sets up the shared digest. The cipher
 * methods print any exception and return null, including when the key was never built.
 */
package app.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    // Base64 DES key, assembled from pieces.
    private static final String keyBase64 = ("qug4l" + buildKeyPrefix() + "xks=");
    private static MessageDigest md5Digest = null;
    private static SecretKey desKey;

    private static String toHex(byte[] bytes) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuilder sb = new StringBuilder();
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            // Each byte gives two lowercase hex digits, high nibble first. After sign extension,
            // >>> 4 followed by & 15 still isolates the high nibble, so byte 0xAB gives "ab".
            sb.append(new char[]{hexDigits[(bytes[i] >>> 4) & 15], hexDigits[bytes[i] & 15]});
        }
        return sb.toString();
    }

    public static String decryptDes(String encrypted) {
        try {
            byte[] decode = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, desKey);
            return new String(cipher.doFinal(decode), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String encryptDes(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, desKey);
            return Base64.encodeToString(cipher.doFinal(plain.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String buildKeyPrefix() {
        return "g".toUpperCase() + "d".toUpperCase() + "h".toUpperCase();
    }

    /**
     * Synchronized because the one shared MessageDigest keeps state between updates and is not
     * safe for concurrent use.
     */
    public static synchronized String md5Hex(String text) {
        return toHex(md5Digest.digest(text.getBytes()));
    }

    public static String randomId() {
        return md5Hex(UUID.randomUUID().toString());
    }

    static {
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            byte[] decode = Base64.decode(keyBase64, 0);
            desKey = new SecretKeySpec(decode, 0, decode.length, "DES");
        } catch (Exception unused) {
        }
    }
}
