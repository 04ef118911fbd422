/*
 * Contract for one key-protection path: KeyProtector asks isAvailable first, then wraps or unwraps
 * with the same payload bytes kept in the envelope.
 */
package app.crypto;

import javax.crypto.SecretKey;

/**
 * 密钥保护封装接口：代表一条保护主密钥的通路。
 */
public interface KeyWrapper {
    boolean isAvailable();

    byte[] wrap(SecretKey key, byte[] payload) throws EnvelopeException;

    SecretKey unwrap(byte[] wrappedKey, byte[] payload) throws EnvelopeException;

    /** 清除此保护层的密钥材料（用于重置）。 */
    void clear();
}
