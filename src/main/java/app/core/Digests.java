/*
 * Turns a Base64 string into the Base64 text of its SHA-1 digest: the input is decoded to bytes,
 * hashed, and the digest re-encoded on a single line; digestBase64 stops before re-encoding and
 * returns the raw digest bytes.
 */
package app.core;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Digests {
    public static String hashString(String inputBase64) {
        byte[] data = digestBase64(inputBase64);
        return encodeBase64(data);
    }

    public static byte[] digestBase64(String inputBase64) {
        byte[] bytes = decodeBase64(inputBase64);
        return sha1(bytes);
    }

    /**
     * Encode using flags Base64.NO_WRAP
     */
    private static String encodeBase64(byte[] bytes) {
        // A SHA-1 digest is 20 bytes, so the result is always 28 characters: seven 4-character
        // groups, the last ending in one '=' pad.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Decode using flags default
     */
    private static byte[] decodeBase64(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    private static byte[] sha1(byte[] bytes) {
        MessageDigest algorithm = null;
        try {
            algorithm = MessageDigest.getInstance("SHA-1");
            return algorithm.digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
