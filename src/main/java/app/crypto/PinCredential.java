/*
 * Turns a PIN into a PBKDF2-HMAC-SHA1 verification record of salt, hash and iteration count, and
 * checks later input against such a record without keeping the PIN. create derives a 256-bit hash
 * from the normalized PIN with a random 16-byte salt, and parse reads the colon-separated text
 * back. matches re-derives the hash and compares in constant time, and needsRehash tells callers
 * when a record should be replaced by create. Version 3 records hash only the normalized form,
 * while older versions are matched by trying several spellings of the input.
 */
package app.crypto;

import java.text.Normalizer;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** PIN 仅保存 PBKDF2 校验凭据，格式：3:迭代次数:盐(hex):哈希(hex)；旧版 2/1 凭据兼容校验。 */
public class PinCredential {
    private static final int SALT_LENGTH = 16;
    private static final int KEY_LENGTH = 256;
    /**
     * Current work factor; records with any other count, or a version other than 3, report
     * needsRehash.
     */
    private static final int ITERATIONS = 24000;
    private static final int RECORD_VERSION = 3;

    private final byte[] salt;
    private final byte[] hash;
    private final int iterations;
    private final int version;

    PinCredential(byte[] salt, byte[] hash, int iterations, int version) {
        this.salt = salt;
        this.hash = hash;
        this.iterations = iterations;
        this.version = version;
    }

    /** 由密码创建新的校验凭据（生成随机盐）。规范化后的密码须至少 4 位。 */
    public static PinCredential create(String pin) {
        String canonical = normalize(pin);
        // Length is counted in UTF-16 units after normalization, so control and format characters
        // do not count toward the four; canonical is null only for a null pin.
        if (canonical == null || canonical.length() < 4) {
            throw new IllegalArgumentException("密码至少 4 位");
        }
        byte[] salt = CryptoUtils.randomBytes(SALT_LENGTH);
        byte[] hash = deriveHash(canonical, salt, ITERATIONS);
        return new PinCredential(salt, hash, ITERATIONS, RECORD_VERSION);
    }

    /**
     * 解析已存储的凭据；格式非法返回 null。兼容：
     * <ul>
     *   <li>v1：3 段式（版本 + 盐 + 哈希），迭代次数固定为 12000。</li>
     *   <li>v2：4 段式（版本 + 迭代次数 + 盐 + 哈希）。</li>
     *   <li>v3（当前）：4 段式，密码规范化后再 PBKDF2。</li>
     * </ul>
     */
    public static PinCredential parse(String encoded) {
        if (encoded == null) {
            return null;
        }
        // split drops trailing empty strings, so a record ending in a colon has fewer parts and
        // falls through to null.
        String[] parts = encoded.split(":");
        if (parts.length == 3 && "1".equals(parts[0])) {
            byte[] salt = HexUtils.fromHex(parts[1]);
            byte[] hash = HexUtils.fromHex(parts[2]);
            if (salt == null || hash == null || salt.length == 0 || hash.length == 0) {
                return null;
            }
            // Version 1 carries no iteration field, so the count is fixed at 12000 here.
            return new PinCredential(salt, hash, 12000, 1);
        }
        if (parts.length == 4 && ("2".equals(parts[0]) || "3".equals(parts[0]))) {
            int version = "2".equals(parts[0]) ? 2 : 3;
            int iterations;
            try {
                iterations = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                return null;
            }
            // Counts outside 1 to 1000000 are rejected, so a damaged record cannot make deriveHash
            // run with an extreme count.
            if (iterations <= 0 || iterations > 1000000) {
                return null;
            }
            byte[] salt = HexUtils.fromHex(parts[2]);
            byte[] hash = HexUtils.fromHex(parts[3]);
            if (salt == null || hash == null || salt.length == 0 || hash.length == 0) {
                return null;
            }
            return new PinCredential(salt, hash, iterations, version);
        }
        return null;
    }

    /** 校验密码是否符合凭据。
     *  <p>v1/v2 依次尝试原串、规范化串和全角串；v3 只比对规范化后的密码。</p> */
    public boolean matches(String input) {
        if (input == null || input.isEmpty()) {
            return false;
        }
        // Compares the record's own version with the current one; only version 3 records take this
        // branch.
        if (RECORD_VERSION == version) {
            String canonical = normalize(input);
            // An input made only of dropped characters normalizes to empty and is refused without
            // hashing.
            return canonical != null && !canonical.isEmpty()
                    && constantTimeEquals(hash, deriveHash(canonical, salt, iterations));
        }
        // Older records may have been hashed from the raw input, so that is tried first. Each
        // later attempt is skipped when it equals a form already tried, saving a PBKDF2 run.
        if (constantTimeEquals(hash, deriveHash(input, salt, iterations))) {
            return true;
        }
        String normalized = normalize(input);
        if (!normalized.equals(input)
                && constantTimeEquals(hash, deriveHash(normalized, salt, iterations))) {
            return true;
        }
        // For example "1234" becomes "１２３４" (U+FF11 to U+FF14), which matches records hashed from
        // full-width input.
        String fullWidth = toFullWidth(input);
        if (!fullWidth.equals(input) && !fullWidth.equals(normalized)
                && constantTimeEquals(hash, deriveHash(fullWidth, salt, iterations))) {
            return true;
        }
        return false;
    }

    /** 是否需要以当前规则重新生成凭据：非 v3，或迭代次数不是当前值。 */
    public boolean needsRehash() {
        // A version 2 record at 24000 iterations still needs a rehash because its version differs.
        return RECORD_VERSION != version || iterations != ITERATIONS;
    }

    /** 密码规范化：NFKC + 去除格式字符（Cf）与控制字符（Cc）。 */
    public static String normalize(String input) {
        if (input == null) {
            return null;
        }
        // NFKC folds full-width forms to ASCII, so "１２３４" normalizes to "1234". Removal works on
        // whole code points, so surrogate pairs are never split.
        String nfkc = Normalizer.normalize(input, Normalizer.Form.NFKC);
        StringBuilder builder = new StringBuilder(nfkc.length());
        for (int i = 0; i < nfkc.length(); ) {
            int cp = nfkc.codePointAt(i);
            int type = Character.getType(cp);
            if (type != Character.FORMAT && type != Character.CONTROL) {
                builder.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return builder.toString();
    }

    public String serialize() {
        // Writes version and iteration count as the first two fields, the four-part layout that
        // parse accepts for versions 2 and 3.
        return version + ":" + iterations + ":" + HexUtils.toHex(salt) + ":" + HexUtils.toHex(hash);
    }

    /** 把可见 ASCII 字符换成对应的全角字符。 */
    private static String toFullWidth(String ascii) {
        StringBuilder builder = new StringBuilder(ascii.length());
        for (int i = 0; i < ascii.length(); ) {
            int cp = ascii.codePointAt(i);
            if (cp >= 0x21 && cp <= 0x7E) {
                // 0xFEE0 is the fixed distance from printable ASCII to the full-width block: '!'
                // 0x21 becomes 0xFF01 and '~' 0x7E becomes 0xFF5E, while space and non-ASCII pass
                // through.
                builder.append((char) (cp + 0xFEE0));
            } else {
                builder.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return builder.toString();
    }

    private static byte[] deriveHash(String pin, byte[] salt, int iterations) {
        // KEY_LENGTH is in bits, so getEncoded returns 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, iterations, KEY_LENGTH);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return factory.generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("密码哈希失败", e);
        } finally {
            // Wipes the PBEKeySpec's copy of the password chars on every path, success or failure.
            spec.clearPassword();
        }
    }

    private static boolean constantTimeEquals(byte[] left, byte[] right) {
        // A length mismatch returns at once; equal lengths always scan every byte.
        if (left == null || right == null || left.length != right.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < left.length; i++) {
            // OR-ing each XOR keeps any differing bit, so diff is 0 only if all bytes match, and
            // the loop never exits early on the first mismatch.
            diff |= left[i] ^ right[i];
        }
        return diff == 0;
    }
}
