/*
 * Keeps the app's master key in SharedPreferences as a hex-encoded serialized envelope and builds
 * the KeyProtector that seals and opens it. The protector pairs the hardware path from
 * createHardwareWrapper with a fallback DeviceKeyWrapper keyed by a device secret stored
 * alongside. The constructor loads or creates that secret before building the protector. getKey
 * then creates the key on first use or unwraps the stored envelope, persisting any rewrapped
 * envelope. reset wipes the preferences file and replaces the device secret and protector; getKey
 * and reset synchronize on the instance because both read or replace these.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * 主密钥封装层。
 *
 * <p>主密钥以信封形式持久化（见 {@link KeyEnvelope}），打开时依次尝试：
 * 硬件包裹（可用时）→ 降级包裹。降级解封后自动补齐硬件包裹。</p>
 *
 * <p>降级通路 {@link DeviceKeyWrapper} 使用的设备密钥以 hex 形式存于 SharedPreferences。</p>
 */
public class SecureKeyStore {
    private static final String PREFS_NAME = "mine_memo_security";
    private static final String KEY_ENVELOPE = "key_envelope";
    private static final String KEY_DEVICE_SECRET = "device_secret";

    private final SharedPreferences prefs;
    private KeyProtector protector;

    public SecureKeyStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        byte[] deviceSecret = loadDeviceSecret();
        protector = new KeyProtector(createHardwareWrapper(), new DeviceKeyWrapper(deviceSecret));
        // The local copy of the secret is zeroed right after the wrapper is constructed.
        Arrays.fill(deviceSecret, (byte) 0);
    }

    /** SDK ≥ 23 时建立硬件保护通路；否则返回 null。 */
    private static KeyWrapper createHardwareWrapper() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new KeyStoreKeyWrapper() : null;
    }

    /** 降级通路的设备密钥。优先复用已保存的值；已有信封而值缺失或过短时返回不保存的新值；
     *  否则生成新值并同步保存，保存失败时抛出。 */
    private byte[] loadDeviceSecret() {
        // A missing or undecodable value, or fewer than 16 decoded bytes, falls through to
        // generating a fresh 32-byte secret.
        byte[] existing = HexUtils.fromHex(prefs.getString(KEY_DEVICE_SECRET, null));
        if (existing != null && existing.length >= 16) {
            return existing;
        }
        if (hasStoredKey()) {
            return CryptoUtils.randomBytes(32);
        }
        byte[] secret = CryptoUtils.randomBytes(32);
        // commit writes synchronously and reports success, so a failed write stops construction
        // instead of using a secret that was not persisted.
        boolean committed = prefs.edit().putString(KEY_DEVICE_SECRET, HexUtils.toHex(secret)).commit();
        if (!committed) {
            throw new IllegalStateException("设备密钥保存失败，无法安全初始化本地加密存储");
        }
        return secret;
    }

    /** 获取主密钥；尚无信封时生成新主密钥并保存其信封。 */
    public synchronized SecretKey getKey() throws EnvelopeException {
        String envelopeHex = prefs.getString(KEY_ENVELOPE, null);
        if (envelopeHex == null) {
            // A new key gets a fresh 16-byte payload; storeEnvelope throws if the write fails, so
            // the key is only returned once its envelope is saved.
            SecretKey key = CryptoUtils.generateKey();
            byte[] payload = CryptoUtils.randomBytes(16);
            storeEnvelope(protector.wrap(key, payload));
            return key;
        }
        // A null decode result is reported as a damaged envelope rather than leading to a new key
        // being generated.
        byte[] bytes = HexUtils.fromHex(envelopeHex);
        if (bytes == null) {
            throw new EnvelopeException("密钥信封损坏");
        }
        KeyEnvelope envelope = KeyEnvelope.deserialize(bytes);
        KeyProtector.UnlockResult result = protector.unwrap(envelope);
        // Only a rewrapped result is written back; an unchanged envelope needs no write.
        if (result.rewrapped) {
            try {
                storeEnvelope(result.envelope);
            } catch (EnvelopeException ignored) {
                // 新信封保存失败不影响本次取得密钥
            }
        }
        return result.key;
    }

    /** 是否已保存主密钥信封。 */
    public boolean hasStoredKey() {
        String envelopeHex = prefs.getString(KEY_ENVELOPE, null);
        return envelopeHex != null && !envelopeHex.isEmpty();
    }

    /** 清除全部密钥材料并生成新的设备密钥。之后既有记录不可解开。 */
    public synchronized void reset() throws EnvelopeException {
        // 先同步清空存储，失败即中止，未销毁任何旧密钥材料
        if (!prefs.edit().clear().commit()) {
            throw new EnvelopeException("密钥材料清理失败", true);
        }
        // Clears hardware and fallback material through the current protector before that
        // protector is replaced.
        protector.clear();
        byte[] newSecret = CryptoUtils.randomBytes(32);
        try {
            if (!prefs.edit().putString(KEY_DEVICE_SECRET, HexUtils.toHex(newSecret)).commit()) {
                throw new EnvelopeException("新设备密钥保存失败", true);
            }
            // The protector is replaced only after the new secret is committed, so the fallback
            // wrapper matches what loadDeviceSecret will read next time.
            protector = new KeyProtector(createHardwareWrapper(), new DeviceKeyWrapper(newSecret));
        } finally {
            // The secret array is zeroed whether the commit succeeds or throws.
            Arrays.fill(newSecret, (byte) 0);
        }
    }

    private void storeEnvelope(KeyEnvelope envelope) throws EnvelopeException {
        byte[] bytes = envelope.serialize();
        // 同步写入，失败时抛出
        if (!prefs.edit().putString(KEY_ENVELOPE, HexUtils.toHex(bytes)).commit()) {
            throw new EnvelopeException("密钥信封保存失败", true);
        }
    }
}
