/*
 * Wraps a caller's AES key by encrypting it with a 256-bit AES-GCM key that lives in the Android
 * Keystore under the alias mine_memo_kek and is created on first use. wrap and unwrap both go
 * through getOrCreateWrapKey, and the length-prefixed IV plus ciphertext that wrap writes is
 * exactly what unwrap parses. clear deletes the alias, so the next call makes a new key, and blobs
 * wrapped before that fail GCM authentication in unwrap.
 */
package app.crypto;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreKeyWrapper implements KeyWrapper {
    private SecretKey getOrCreateWrapKey() throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Reuses the existing key so that earlier blobs stay decryptable; creating a new key would
        // make them fail authentication.
        if (ks.containsAlias("mine_memo_kek")) {
            return (SecretKey) ks.getKey("mine_memo_kek", null);
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                "mine_memo_kek",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    @Override
    public boolean isAvailable() {
        // Keystore-backed AES keys built with KeyGenParameterSpec need API 23 (M), and loading the
        // keystore confirms it can be opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void clear() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias("mine_memo_kek")) {
                ks.deleteEntry("mine_memo_kek");
            }
        } catch (Exception e) {
        }
    }

    // Output layout: 4-byte big-endian IV length, IV, ciphertext
    @Override
    public byte[] wrap(SecretKey key, byte[] salt) throws EnvelopeException {
        try {
            SecretKey wrapper = getOrCreateWrapKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider generates a fresh one, which getIV reads back so it
            // can be stored alongside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, wrapper);
            byte[] iv = cipher.getIV();
            if (iv == null || iv.length == 0) {
                throw new EnvelopeException("主密钥未生成 IV", true);
            }
            byte[] encrypted = cipher.doFinal(key.getEncoded());
            // For example, a 12-byte IV and a 32-byte key with a 128-bit tag, as unwrap assumes,
            // give 4 + 12 + 48 = 64 bytes with the prefix 00 00 00 0C.
            byte[] result = new byte[4 + iv.length + encrypted.length];
            result[0] = (byte) (iv.length >>> 24);
            result[1] = (byte) (iv.length >>> 16);
            result[2] = (byte) (iv.length >>> 8);
            result[3] = (byte) iv.length;
            System.arraycopy(iv, 0, result, 4, iv.length);
            System.arraycopy(encrypted, 0, result, 4 + iv.length, encrypted.length);
            return result;
        } catch (Exception e) {
            // Any failure, including the empty-IV case above, is reported as one EnvelopeException
            // that carries the cause.
            throw new EnvelopeException("主密钥封装失败", true, e);
        }
    }

    @Override
    public SecretKey unwrap(byte[] wrapped, byte[] salt) {
        try {
            if (wrapped == null || wrapped.length <= 4) {
                throw new EnvelopeException("主密钥密文长度非法", true);
            }
            try {
                int ivLen = ((wrapped[0] & 0xFF) << 24) | ((wrapped[1] & 0xFF) << 16)
                        | ((wrapped[2] & 0xFF) << 8) | (wrapped[3] & 0xFF);
                // The IV must be 1 to 64 bytes and at least one ciphertext byte must follow it.
                // The check also rejects the negative length produced when the top bit is set.
                if (ivLen <= 0 || ivLen > 64 || wrapped.length <= 4 + ivLen) {
                    throw new EnvelopeException("主密钥 IV 长度非法", true);
                }
                byte[] iv = new byte[ivLen];
                System.arraycopy(wrapped, 4, iv, 0, ivLen);
                // If the key was cleared, this creates a new one, and doFinal then fails the tag
                // check, which surfaces as an EnvelopeException.
                SecretKey wrapper = getOrCreateWrapKey();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, wrapper,
                        new GCMParameterSpec(128, iv));
                byte[] raw = cipher.doFinal(wrapped, 4 + ivLen,
                        wrapped.length - 4 - ivLen);
                return new SecretKeySpec(raw, "AES");
            } catch (EnvelopeException e) {
                throw e;
            } catch (Exception e) {
                throw new EnvelopeException("主密钥解封失败", true, e);
            }
        } catch (EnvelopeException e) {
            // unwrap declares no checked exceptions, so sneakyThrow passes the checked
            // EnvelopeException through unchanged. Its RuntimeException return type only lets this
            // line be written as a throw.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast performs no check at runtime and the original exception is
        // thrown as is.
        throw (T) thrown;
    }
}
