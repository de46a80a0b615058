package pinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import appcontext.AppContextHolder;

/** The profile files are written and read through CryptoUtils; the package search keys through PinyinUtils. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CryptoUtilsTest {

    @Before
    public void holdContext() {
        // as DiagnosticApplication.onCreate does
        AppContextHolder.application = RuntimeEnvironment.getApplication();
    }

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
    public void hexRoundTrips() {
        byte[] bytes = {0, 15, 16, (byte) 0xAB, (byte) 0xFF};
        assertEquals(bytes.length, CryptoUtils.hexToBytes(CryptoUtils.bytesToHex(bytes)).length);
        assertEquals(CryptoUtils.bytesToHex(bytes), CryptoUtils.bytesToHex(CryptoUtils.hexToBytes(CryptoUtils.bytesToHex(bytes))));
    }

    @Test
    public void pinyinConvertsHanziAndKeepsOtherText() {
        assertEquals("BMW-X5", PinyinUtils.toPinyin("BMW-X5", ""));
        assertEquals("ZHONG|GUO", PinyinUtils.toPinyin("\u4e2d\u56fd", "|"));
        assertEquals("", PinyinUtils.toPinyin("", "|"));
    }
}
