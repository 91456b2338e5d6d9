/*
 * Turns an X.509-encoded key into a PublicKey and encrypts UTF-8 text with RSA and PKCS#1 v1.5
 * padding. Every GeneralSecurityException is rethrown as IOException.
 */
package su.prineno.app.stations.tool;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA half of the session handshake: the server's X.509 public key wraps the Base64 AES key.
 */
public class RSA {

    public static PublicKey getPublicKey(byte[] encoded) throws IOException {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new IOException("RSA public key: " + e.getMessage(), e);
        }
    }

    public static byte[] encrypt(String text, PublicKey key) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 limits the input to the key size minus 11 bytes, which is 245 bytes for
            // a 2048-bit key; longer text fails here and surfaces as IOException.
            return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException("RSA encrypt: " + e.getMessage(), e);
        }
    }
}
