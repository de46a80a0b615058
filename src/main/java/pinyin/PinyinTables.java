package pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tables that PinyinUtils decodes. Each character U+4E00..U+9FA5 has a 9-bit index into
 * pinyinTable (0 means no pinyin): the low 8 bits in lowBytes, the ninth bit in highBits (one
 * bit per character, bitMasks[offset % 8] of byte offset / 8), in three blocks of 7000
 * characters. They are built once, on first use, from pinyin4j: the first reading, upper case,
 * without tone, with V for Ü (the readings that TinyPinyin, whose decoder PinyinUtils is, keeps).
 */
final class PinyinTables {
    static final int FIRST = 0x4E00;
    static final int LAST = 0x9FA5;
    static final int BLOCK = 7000;

    static final byte[] bitMasks = {1, 2, 4, 8, 16, 32, 64, (byte) 128};
    static final String[] pinyinTable;
    static final byte[][] highBits = new byte[3][BLOCK / 8];
    static final byte[][] lowBytes = new byte[3][BLOCK];

    static {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        List<String> table = new ArrayList<>();
        Map<String, Integer> indexes = new HashMap<>();
        table.add("");
        for (int ch = FIRST; ch <= LAST; ch++) {
            String pinyin = firstReading((char) ch, format);
            if (pinyin == null) {
                continue;
            }
            Integer index = indexes.get(pinyin);
            if (index == null) {
                index = table.size();
                table.add(pinyin);
                indexes.put(pinyin, index);
            }
            int offset = ch - FIRST;
            int block = offset / BLOCK;
            int position = offset % BLOCK;
            lowBytes[block][position] = (byte) (index & 0xFF);
            if ((index & 0x100) != 0) {
                highBits[block][position / 8] |= bitMasks[position % 8];
            }
        }
        pinyinTable = table.toArray(new String[0]);
    }

    private PinyinTables() {
    }

    private static String firstReading(char ch, HanyuPinyinOutputFormat format) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(ch, format);
            return readings == null || readings.length == 0 ? null : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }
}
