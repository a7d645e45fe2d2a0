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

    private static String toHex(byte[] bArr) {
        char[] cArr = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuilder sb = new StringBuilder();
        int length = bArr.length;
        for (int i = 0; i < length; i++) {
            sb.append(new char[]{cArr[(bArr[i] >>> 4) & 15], cArr[bArr[i] & 15]});
        }
        return sb.toString();
    }

    public static String decryptDes(String str) {
        try {
            byte[] decode = Base64.decode(str, Base64.DEFAULT);
            Cipher instance = Cipher.getInstance("DES");
            instance.init(Cipher.DECRYPT_MODE, desKey);
            return new String(instance.doFinal(decode), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String encryptDes(String str) {
        try {
            Cipher instance = Cipher.getInstance("DES");
            instance.init(Cipher.ENCRYPT_MODE, desKey);
            return Base64.encodeToString(instance.doFinal(str.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String buildKeyPrefix() {
        return "g".toUpperCase() + "d".toUpperCase() + "h".toUpperCase();
    }

    public static synchronized String md5Hex(String str) {
        return toHex(md5Digest.digest(str.getBytes()));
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
