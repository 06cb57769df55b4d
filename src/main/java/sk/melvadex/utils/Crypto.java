package sk.melvadex.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (CBC, PKCS5 padding) for the game summary kept in preferences, and HMAC-SHA256 for the
 * stored solve times. Keys and encrypted text are URL-safe Base64 without line breaks.
 */
public class Crypto {

    private static final Charset UTF8 = Charset.forName("utf-8");
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;
    private static final SecureRandom s_Random = new SecureRandom();

    public static byte[] generateRandomBytes(int count) {
        byte[] bytes = new byte[count];
        s_Random.nextBytes(bytes);
        return bytes;
    }

    public static SecretKey generateAes256Key() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256, s_Random);
        return keyGenerator.generateKey();
    }

    public static String serializeKey(SecretKey key) {
        return Base64.encodeToString(key.getEncoded(), BASE64_FLAGS);
    }

    /**
     * Null for the empty string that is stored when no key could be made; decrypt then gives ""
     * and the save starts empty.
     */
    public static SecretKey deserializeKey(String serializedKey) {
        byte[] bytes = Base64.decode(serializedKey, BASE64_FLAGS);
        if (bytes.length == 0) {
            return null;
        }
        return new SecretKeySpec(bytes, "AES");
    }

    /**
     * Gives "" when encryption fails (no key), the same as nothing saved.
     */
    public static String encrypt(SecretKey key, byte[] iv, String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes(UTF8)), BASE64_FLAGS);
        } catch (GeneralSecurityException e) {
            Log.e("SomaCube", "Encryption failed", e);
            return "";
        }
    }

    /**
     * Gives "" for the empty string (nothing saved yet) and for text that does not decrypt with
     * this key and IV, so the save starts empty.
     */
    public static String decrypt(SecretKey key, byte[] iv, String encryptedText) {
        if (encryptedText == null || encryptedText.length() == 0) {
            return "";
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return new String(cipher.doFinal(Base64.decode(encryptedText, BASE64_FLAGS)), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e("SomaCube", "Save data does not decrypt", e);
            return "";
        }
    }

    /**
     * HMAC-SHA256 of the data under the key (both as UTF-8), as 64 lower-case hex characters.
     */
    public static String computeSha256Hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(UTF8), "HmacSHA256"));
            byte[] hmac = mac.doFinal(data.getBytes(UTF8));
            StringBuilder hex = new StringBuilder(hmac.length * 2);
            for (byte b : hmac) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
