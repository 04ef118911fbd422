/*
 * Wraps keys without the keystore: it encrypts them with CryptoUtils GCM under a key derived by
 * PBKDF2 from a stored device secret and the caller's salt. unwrap must receive the same salt that
 * wrap used.
 */
package app.crypto;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DeviceKeyWrapper implements KeyWrapper {
    private final byte[] deviceKey;

    public DeviceKeyWrapper(byte[] deviceSecret) {
        if (deviceSecret == null || deviceSecret.length < 16) {
            throw new IllegalArgumentException("设备密钥长度不足");
        }
        // Keeps a private copy so that clear can wipe it without touching the caller's array.
        deviceKey = new byte[deviceSecret.length];
        System.arraycopy(deviceSecret, 0, deviceKey, 0, deviceSecret.length);
    }

    @Override
    public byte[] wrap(SecretKey key, byte[] salt) throws EnvelopeException {
        try {
            return CryptoUtils.encryptGcm(deriveWrapKey(salt), key.getEncoded());
        } catch (Exception e) {
            throw new EnvelopeException("降级密钥封装失败", false, e);
        }
    }

    @Override
    public void clear() {
        Arrays.fill(deviceKey, (byte) 0);
    }

    @Override
    public SecretKey unwrap(byte[] wrapped, byte[] salt) throws EnvelopeException {
        try {
            byte[] raw = CryptoUtils.decryptGcm(deriveWrapKey(salt), wrapped);
            return new SecretKeySpec(raw, "AES");
        } catch (Exception e) {
            throw new EnvelopeException("降级密钥解封失败", false, e);
        }
    }

    private SecretKey deriveWrapKey(byte[] salt) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
        if (salt == null || salt.length == 0) {
            throw new IllegalArgumentException("缺少盐值");
        }
        // ISO-8859-1 maps each byte from 0 to 255 to the char of the same value, so every secret
        // byte reaches PBKDF2 unchanged. wrap and unwrap share this 12000-iteration derivation, so
        // both must use the same count.
        return CryptoUtils.deriveKey(new String(deviceKey, "ISO-8859-1").toCharArray(), salt, 12000);
    }

    @Override
    public boolean isAvailable() { return true; }
}
