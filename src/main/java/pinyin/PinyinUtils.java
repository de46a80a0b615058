/*
 * Maps Chinese characters to pinyin strings through packed tables. getCharIndex turns a character
 * in the CJK unified range into a 9-bit table index. readCharIndex builds that index from a byte
 * table and a separate high-bit set, and toPinyin looks it up in pinyinTable. Characters outside
 * the range are passed through unchanged.
 */
package pinyin;

public final class PinyinUtils {

    public static String toPinyin(char ch) {

        // An index of 0 means no entry, so such a character comes back as itself. U+3007 lies
        // outside the range and is handled directly.
        final boolean isOn = ('\u4E00' <= ch && ch <= '\u9FA5') && (getCharIndex(ch) > 0) || ('\u3007' == ch);
        if (isOn) {

            if (ch == '\u3007') return "LING";
            return PinyinTables.pinyinTable[getCharIndex(ch)];
        } else {

            return String.valueOf(ch);
        }
    }

    /**
     * Each character's pinyin (or the character itself), with separator between characters. Null
     * and "" are returned as they are.
     */
    public static String toPinyin(String text, String separator) {
        if (text == null || text.length() == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            sb.append(toPinyin(text.charAt(i)));
            if (i != text.length() - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Returns true only for the listed code values.
     */
    public static boolean isSpecialCode(int code) {

        switch (code) {

            case '8':
            case ':':
            case '<':
            case '@':
            case '\\':
            case 'p':
            case 'z':
            case '|':
            case '~':
            case '\u008E':
            case '\u0098':
            case '\u009A':
            case '\u009C':
            case '\u009D':
            case 'J':
            case 'K':
            case 'L':
            case '\u0081':
            case '\u0082':
            case '\u0083':
            case '\u0084':
            case '\u0085':
            case '\u0086':
            case '\u0087':
            case '\u0088':
            case '\u0089':
            case '\u008A':
            case '\u008B':
            case '\u008C':
            case '\u0090':
            case '\u0091':
            case '\u0092':
                return true;
            default:
                return false;
        }
    }

    /**
     * The low 8 bits come from onBlock[index], and the ninth from bit index % 8 of byte index / 8
     * in data, giving 0 to 511. For index 11, byte 1 of data is tested with bitMasks[3]; if
     * onBlock[11] is 42 and that bit is set, the result is 42 | 256 = 298.
     */
    public static short readCharIndex(byte[] data, byte[] onBlock, int index) {

        final int dest_index = index / 8;
        final int dest_remainder = index % 8;
        short ret = (short) (onBlock[index] & 0xff);
        // the ninth bit of the index is kept in a separate bit set
        if ((data[dest_index] & PinyinTables.bitMasks[dest_remainder]) != 0) {
            ret |= 0b100000000;
        }
        return ret;
    }

    /**
     * The range is split into blocks of 7000 characters, each with its own tables and a
     * block-local offset; U+4E00 plus 7005 uses block 1 at offset 5. toPinyin calls this only for
     * U+4E00 to U+9FA5, offsets 0 to 20901, so block 2 covers 14000 to 20901.
     */
    public static int getCharIndex(char ch) {

        final int offset = ch - 0x4E00;
        int ret = 0;
        if ((offset >= 0) && (offset < 7000)) ret = readCharIndex(PinyinTables.highBits[0], PinyinTables.lowBytes[0], offset);
        else if ((7000 <= offset) && (offset < 14000))
            ret = readCharIndex(PinyinTables.highBits[1], PinyinTables.lowBytes[1], offset - 7000);
        else ret = readCharIndex(PinyinTables.highBits[2], PinyinTables.lowBytes[2], offset - 14000);
        return ret;
    }
}
