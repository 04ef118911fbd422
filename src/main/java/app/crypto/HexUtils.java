/*
 * Converts bytes to lowercase hex and back. fromHex accepts either case and returns null for null,
 * odd-length or non-hex input instead of throwing.
 */
package app.crypto;

public final class HexUtils {
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] bytes) {
        if (bytes == null) return null;
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int n = bytes[i] & 0xFF;
            // High nibble first: 0xAF gives n = 175, 175 >>> 4 = 10 for 'a', and 175 & 0xF = 15
            // for 'f'.
            out[i * 2] = hexDigits[n >>> 4];
            out[i * 2 + 1] = hexDigits[n & 0xF];
        }
        return new String(out);
    }

    public static byte[] fromHex(String hex) {
        if (hex == null) return null;
        if ((hex.length() & 1) != 0) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = hexValue(hex.charAt(i * 2));
            int lo = hexValue(hex.charAt(i * 2 + 1));
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        // -1 marks a non-hex character, which fromHex turns into a null result.
        return -1;
    }
}
