/*
 * Wraps a master key through an optional hardware path and a required fallback path. To unwrap, it
 * tries the hardware copy first and the fallback copy second. When the fallback had to be used and
 * the hardware path is available, the key is wrapped again for hardware, and a new envelope is
 * handed back with rewrapped set for the caller to persist. Only fallback failures propagate;
 * hardware failures are swallowed at every step.
 */
package app.crypto;

import javax.crypto.SecretKey;

/**
 * 双通路密钥保护：优先用硬件保护通路解封，不成功时改用降级保护通路解封；
 * 硬件通路可用时，降级解封后会重新补上硬件包裹。
 */
public class KeyProtector {
    /** 可为 null：表示无可用的硬件保护。 */
    private final KeyWrapper hardware;
    private final KeyWrapper fallback;

    public KeyProtector(KeyWrapper hardware, KeyWrapper fallback) {
        if (fallback == null) {
            throw new IllegalArgumentException("降级密钥保护不能为空");
        }
        this.hardware = hardware;
        this.fallback = fallback;
    }

    /** 封装主密钥。硬件包裹失败不影响封装：之后解封时会补上。 */
    public KeyEnvelope wrap(SecretKey key, byte[] payload) throws EnvelopeException {
        byte[] hardwareWrapped = null;
        // isAvailable is checked before each use, so a wrapper that reports unavailable is never
        // asked to wrap.
        if (hardware != null && hardware.isAvailable()) {
            try {
                hardwareWrapped = hardware.wrap(key, payload);
            } catch (EnvelopeException ignored) {
                // 硬件包裹失败：只保存降级包裹
            }
        }
        // Unlike the hardware step, a failure here is not caught, so no envelope is produced
        // without a software copy.
        byte[] softwareWrapped = fallback.wrap(key, payload);
        return new KeyEnvelope(payload, hardwareWrapped, softwareWrapped);
    }

    /** @throws EnvelopeException 信封为空，或两条通路都无法解封（fatal=true） */
    public UnlockResult unwrap(KeyEnvelope envelope) throws EnvelopeException {
        if (envelope == null) {
            throw new EnvelopeException("密钥信封为空");
        }

        // A null hardware copy, as left when hardware wrapping failed in wrap, skips straight to
        // the fallback.
        if (envelope.hardwareWrapped != null) {
            if (hardware != null && hardware.isAvailable()) {
                try {
                    SecretKey key = hardware.unwrap(envelope.hardwareWrapped, envelope.payload);
                    return new UnlockResult(key, envelope, false);
                } catch (EnvelopeException ignored) {
                    // 硬件解封失败：改用降级通路
                }
            }
        }

        SecretKey key;
        try {
            key = fallback.unwrap(envelope.softwareWrapped, envelope.payload);
        } catch (EnvelopeException softwareError) {
            throw new EnvelopeException("主密钥与降级密钥均无法解封数据", true, softwareError);
        }
        // This also runs when the envelope never had a hardware copy, so such envelopes gain one
        // on the next successful unwrap.
        if (hardware != null && hardware.isAvailable()) {
            try {
                // 先清掉硬件保护层残留的密钥材料，再重新包裹
                hardware.clear();
                byte[] rewrapped = hardware.wrap(key, envelope.payload);
                // The new envelope reuses the original payload and software copy; only the
                // hardware copy changes.
                return new UnlockResult(key,
                        new KeyEnvelope(envelope.payload, rewrapped, envelope.softwareWrapped),
                        true);
            } catch (EnvelopeException ignored) {
                // 重新包裹失败不影响本次解封
            }
        }
        // Reached when hardware is absent or unavailable, or when rewrapping failed; the envelope
        // is returned unchanged and rewrapped stays false.
        return new UnlockResult(key, envelope, false);
    }

    /** 清理全部保护层的密钥材料。 */
    public void clear() {
        if (hardware != null) {
            hardware.clear();
        }
        if (fallback != null) {
            fallback.clear();
        }
    }

    public static class UnlockResult {
        public final SecretKey key;
        public final KeyEnvelope envelope;
        /** 为 true 时信封已重新包裹，调用方应保存新的信封。 */
        public final boolean rewrapped;

        /**
         * Package-private, so results are only created inside this package.
         */
        UnlockResult(SecretKey key, KeyEnvelope envelope, boolean rewrapped) {
            this.key = key;
            this.envelope = envelope;
            this.rewrapped = rewrapped;
        }
    }
}
