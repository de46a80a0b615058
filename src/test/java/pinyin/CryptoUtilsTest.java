package pinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile files are written and read through CryptoUtils; the package search keys through PinyinUtils. */
@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    @Test
    public void profileTextRoundTripsAndForeignTextReadsEmpty() {
        String profile = "{\"culture\":\"en\",\"serial\":\"98765\"}";
        String stored = CryptoUtils.encrypt(profile);
        assertNotEquals(profile, stored);
        assertNotEquals(stored, CryptoUtils.encrypt(profile));
        assertEquals(profile, CryptoUtils.decrypt(stored));

        assertEquals("", CryptoUtils.decrypt("bm90IG91cnM="));
        assertNull(CryptoUtils.decrypt(null));
    }

    @Test
    public void pinyinConvertsHanziAndKeepsOtherText() {
        assertEquals("BMW-X5", PinyinUtils.toPinyin("BMW-X5", ""));
        assertEquals("ZHONG|GUO", PinyinUtils.toPinyin("\u4e2d\u56fd", "|"));
        assertEquals("", PinyinUtils.toPinyin("", "|"));
    }
}
