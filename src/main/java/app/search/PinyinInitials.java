/*
 * Maps a Chinese character to a lowercase pinyin initial through its GBK code and returns '\0'
 * where none applies. isChinese gates both this method and the tokenizers in SearchIndex.
 */
package app.search;

public final class PinyinInitials {
    private static final int[] initialBoundaries = new int[] {
        1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106,
        3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558,
        4684, 4925, 5249
    };

    // Looks up the initial from the character's GBK area/position code
    public static char toInitial(char ch) {
        if (!isChinese(ch)) {
            return '\0';
        }
        byte[] b;
        try {
            b = String.valueOf(ch).getBytes("GBK");
        } catch (Exception e) {
            return '\0';
        }
        if (b == null || b.length != 2) {
            return '\0';
        }
        int h = b[0] & 0xFF;
        int l = b[1] & 0xFF;
        if (h < 0xB0 || h > 0xD7) {
            return '\0';
        }
        // For example, bytes 0xB5 0xA1 give 21*100 + 1 = 2101. The reverse scan stops at the
        // largest boundary not above that, index 3, so the letter is 'd'.
        int code = (h - 0xA0) * 100 + (l - 0xA0);
        if (code < initialBoundaries[0] || code > 5590) {
            return '\0';
        }
        for (int i = initialBoundaries.length - 1; i >= 0; i--) {
            if (code >= initialBoundaries[i]) {
                return "abcdefghjklmnopqrstwxyz".charAt(i);
            }
        }
        return '\0';
    }

    public static boolean isChinese(char ch) {
        return (ch >= '\u4E00' && ch <= '\u9FFF')
            || (ch >= '\u3400' && ch <= '\u4DBF');
    }
}
