/*
 * Decrypts a stream with AES under a key derived from a password and writes the plain bytes to
 * another stream; BillingManager uses it to recover its public key from an asset.
 */
package app.billing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class Decryptor {

    public static void decrypt(InputStream ins, OutputStream out, String pwd ) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        // The key is the first 16 of the 20 SHA-1 bytes of a fixed prefix plus the password,
        // giving a 128-bit AES key.
        byte[] key = ( "<KEY_PREFIX>" + pwd ).getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        key = sha.digest(key);
        key = Arrays.copyOf(key, 16); // use only first 128 bit
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

        // Plain "AES" takes the provider's default mode and padding, so the data must have been
        // encrypted with the same defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        CipherInputStream cipherIn = new CipherInputStream(ins, cipher);

        byte[] buf = new byte[8];
        int numRead;
        while ((numRead = cipherIn.read(buf)) != -1) {
            out.write(buf, 0, numRead);
        }
        out.flush();
        // Closes the caller's output stream as well; a ByteArrayOutputStream can still be read
        // after close.
        out.close();
        cipherIn.close();

    }

}
