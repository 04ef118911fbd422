/*
 * Static AES helpers built on one shared SecureRandom: random 256-bit keys, PBKDF2-HMAC-SHA1 key
 * derivation, and GCM encryption. The encrypted output, a 12-byte IV followed by ciphertext and
 * tag, is exactly the input decryptGcm expects.
 */
package app.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
    /**
     * Shared by randomBytes, and through it by every key and IV generated here.
     */
    private static final SecureRandom rng = new SecureRandom();

    public static SecretKey generateKey() {
        byte[] raw = randomBytes(32);
        return new SecretKeySpec(raw, "AES");
    }

    public static byte[] encryptGcm(SecretKey key, byte[] plaintext)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Each call gets a fresh random IV, because reusing an IV with the same GCM key breaks
        // both confidentiality and authentication.
        byte[] iv = randomBytes(12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, gcmSpec(iv));
        byte[] ciphertext = c.doFinal(plaintext);
        // For example, 32 bytes of plaintext give 12 + 32 + 16 = 60 bytes when gcmSpec yields its
        // 128-bit tag.
        byte[] out = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ciphertext, 0, out, iv.length, ciphertext.length);
        return out;
    }

    public static SecretKey deriveKey(char[] passphrase, byte[] salt, int iters)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(passphrase, salt, iters, 256);
        try {
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] raw = f.generateSecret(spec).getEncoded();
            return new SecretKeySpec(raw, "AES");
        } finally {
            // Runs even when derivation throws, wiping the password held by the spec.
            spec.clearPassword();
        }
    }

    public static byte[] randomBytes(int len) {
        byte[] b = new byte[len];
        rng.nextBytes(b);
        return b;
    }

    public static byte[] decryptGcm(SecretKey key, byte[] envelope)
            throws GeneralSecurityException {
        // The envelope needs more than the 12-byte IV. A wrong key or altered bytes fail the tag
        // check in doFinal.
        if (envelope == null || envelope.length <= 12) {
            throw new GeneralSecurityException("密文长度非法");
        }
        byte[] iv = new byte[12];
        System.arraycopy(envelope, 0, iv, 0, 12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, gcmSpec(iv));
        return c.doFinal(envelope, 12, envelope.length - 12);
    }

    // GCMParameterSpec via reflection, falling back to a plain IV spec where it is missing
    private static AlgorithmParameterSpec gcmSpec(byte[] iv) {
        // Looked up by name so the class still loads on platforms without GCMParameterSpec. The
        // fallback carries only the IV and leaves the tag length to the provider.
        try {
            Class<?> klass = Class.forName("javax.crypto.spec.GCMParameterSpec");
            java.lang.reflect.Constructor<?> ctor = klass.getConstructor(int.class, byte[].class);
            return (AlgorithmParameterSpec) ctor.newInstance(128, iv);
        } catch (Exception e) {
            return new IvParameterSpec(iv);
        }
    }
}
