/*
 * Holds diagnosis session settings that are filled in through setters, and encode packs them into
 * one flat byte buffer. encode first turns each string into bytes with a trailing NUL while adding
 * those lengths and the fixed one-byte slots into len. It then allocates the buffer and copies
 * everything in the same order, so the length sums and the copy sequence must change together.
 * Most strings use UTF-8; title and vehicleInfo use the charset that CommonUtils.charsetForLocale
 * returns for culture. A null displayDir, diagnosisDir, culture or title is concatenated as the
 * text "null", while the later strings become a lone NUL when null or empty.
 */
package app.bluetooth2;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.common.CommonUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public final class DiagConfig implements Serializable {
    private String displayDir;
    private String diagnosisDir;
    private String culture;
    private String title;
    private String serialNo;
    /**
     * encode writes only the low 8 bits of this, in the byte right after linkMenu.
     */
    private int runMode;
    /**
     * encode casts this to a single byte, so a value outside -128..127 wraps; for example, 200 is
     * stored as -56.
     */
    private int unit;
    private String linkDir;
    /**
     * encode also casts this to one byte and writes it right after linkDir.
     */
    private int productMacroType;
    private String vin;
    private String vehicleInfo;
    private boolean supportCommBox;
    private String linkMenu;
    /**
     * Only the low 32 bits reach the buffer, as four big-endian bytes after scanPath.
     */
    private long systemId;
    private String scanPath;
    private String userDir;
    /**
     * encode writes the low byte of this as the last byte of the buffer.
     */
    private int supportTopology;


    /**
     * Every field starts as null, zero or false until its setter runs.
     */
    public DiagConfig() {

    }

    /**
     * Packs the configuration into one buffer of null-terminated strings and single flag bytes.
     */
    public byte[] encode() {
        // The name is fixed, so it always encodes as the same ten bytes, NUL included.
        String dataFileName = "_DATA.MDB";
        byte[] dll = new byte[0];
        byte[] diagDir = new byte[0];
        byte[] cultureB = new byte[0];
        byte[] titleB = new byte[0];
        byte[] no = new byte[0];
        byte[] dataFile = new byte[0];
        byte[] linkDirB = new byte[0];
        byte[] vinB = new byte[0];
        byte[] vehicleInfoB = new byte[0];
        byte[] linkMenuB = new byte[0];
        byte[] path = new byte[0];
        byte[] userInfoFile = new byte[0];
        try {
            // Every Java platform must support UTF-8, so the UTF-8 catches cannot fire; only the
            // locale charsets below can make encode return null.
            dll = (displayDir + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        int len = dll.length;
        try {
            diagDir = (diagnosisDir + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        len += diagDir.length;

        try {
            cultureB = (culture + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        len += cultureB.length;

        try {
            // title and vehicleInfo are the only fields encoded with the charset picked for
            // culture; an unknown charset name raises UnsupportedEncodingException, and encode
            // then returns null.
            titleB = (title + "\0").getBytes(CommonUtils.charsetForLocale(culture));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        len += titleB.length;

        try {
            no = ((TextUtils.isEmpty(serialNo) ? "" : serialNo) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        len += no.length;

        len += 3;   // printable flag + mode + unit
        try {
            dataFile = ((TextUtils.isEmpty(dataFileName) ? "" : dataFileName) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // The extra 1 reserves the flag byte that is written after dataFile.
        len += dataFile.length + 1;

        try {
            linkDirB = ((TextUtils.isEmpty(linkDir) ? "" : linkDir) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // The extra 1 is the productMacroType byte that follows linkDir.
        len += linkDirB.length + 1;

        try {
            vinB = ((TextUtils.isEmpty(vin) ? "" : vin) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        len += vinB.length;

        try {
            vehicleInfoB = ((TextUtils.isEmpty(vehicleInfo) ? "" : vehicleInfo) + "\0").getBytes(CommonUtils.charsetForLocale(culture));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // The extra 4 + 1 are four zero bytes and the supportCommBox flag, all written after
        // vehicleInfo.
        len += vehicleInfoB.length + 4 + 1;

        try {
            linkMenuB = ((TextUtils.isEmpty(linkMenu) ? "" : linkMenu) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // The extra 1 is the runMode byte that follows linkMenu.
        len += linkMenuB.length + 1;

        try {
            path = ((TextUtils.isEmpty(scanPath) ? "" : scanPath) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // The extra 4 + 1 are the four systemId bytes and the isNational flag, written after
        // scanPath.
        len += path.length + 4 + 1;

        try {
            userInfoFile = ((TextUtils.isEmpty(userDir) ? "" : userDir) + "\0").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        len += userInfoFile.length;

        len += 1;       // VCI count
        len += 1;       // topology

        // Example: displayDir "a", diagnosisDir "b", culture "en", title "" and every other string
        // null. If the locale charset writes NUL as one byte, that gives 2+2+3+1+1 = 9 bytes, plus
        // 10 for the data file name, 6 single NULs for the remaining strings and 18 fixed bytes,
        // so len is 43.
        byte[] result = new byte[len];
        int offset = 0, len2 = 0;

        len2 = dll.length;
        System.arraycopy(dll, 0, result, offset, dll.length);
        offset += len2;

        len2 = diagDir.length;
        System.arraycopy(diagDir, 0, result, offset, len2);
        offset += len2;

        len2 = cultureB.length;
        System.arraycopy(cultureB, 0, result, offset, len2);
        offset += len2;

        len2 = titleB.length;
        System.arraycopy(titleB, 0, result, offset, len2);
        offset += len2;

        len2 = no.length;
        System.arraycopy(no, 0, result, offset, no.length);
        offset += len2;
        result[offset] = 1;         //printable
        offset += 1;
        // The middle fixed byte is always the constant 12, not runMode; runMode is written later,
        // after linkMenu.
        result[offset] = 12;
        Log.e("param", "log----" + result[offset]);
        offset += 1;
        // The cast keeps only the low byte of unit.
        result[offset] = (byte) unit;
        offset += 1;

        len2 = dataFile.length;
        System.arraycopy(dataFile, 0, result, offset, dataFile.length);
        offset += len2;
        result[offset] = (byte) 0;  // VCI device connected
        offset += 1;

        len2 = linkDirB.length;
        System.arraycopy(linkDirB, 0, result, offset, len2);
        offset += len2;

        result[offset] = (byte) productMacroType;   //产品宏
        offset += 1;

        len2 = vinB.length;
        System.arraycopy(vinB, 0, result, offset, len2);
        offset += len2;

        len2 = vehicleInfoB.length;
        System.arraycopy(vehicleInfoB, 0, result, offset, len2);
        offset += len2;

        result[offset] = (byte) 0;
        offset += 1;
        result[offset] = 0;
        offset += 1;
        result[offset] = 0;  //reserved_3
        offset += 1;
        result[offset] = 0;  //reserved_4
        offset += 1;
        result[offset] = (byte) (supportCommBox ? 1 : 0);  // supportCommBox
        offset += 1;

        len2 = linkMenuB.length;
        System.arraycopy(linkMenuB, 0, result, offset, len2);
        offset += len2;
        result[offset] = (byte) (runMode & 0xff);
        offset += 1;

        len2 = path.length;
        System.arraycopy(path, 0, result, offset, len2);
        offset += len2;

        // systemId, big-endian, low 32 bits
        result[offset++] = (byte) ((systemId & ~0xFFFFFFL) >> 24);
        // Together with the line above, systemId 0x12345678 is written as 0x12, 0x34, 0x56, 0x78.
        // The first mask keeps every bit from 24 upward, but the byte cast leaves only bits 24 to
        // 31, so any higher bits are dropped.
        result[offset++] = (byte) ((systemId & 0xFF0000L) >> 16);
        result[offset++] = (byte) ((systemId & 0xFF00L) >> 8);
        result[offset++] = (byte) ((systemId & 0xFFL) >> 0);

        // The isNational byte is always 1.
        result[offset++] = 1;//isNational

        len2 = userInfoFile.length;
        System.arraycopy(userInfoFile, 0, result, offset, len2);
        offset += len2;

        result[offset++] = 1;//vcicount
        result[offset++] = (byte) (supportTopology & 0xff);
        // offset now equals len. If a write is added without a matching length sum, an index
        // exception is thrown; in the opposite case the buffer ends in zero bytes.
        return result;
    }

    /**
     * @return the diagnosisDir
     */
    public String getDiagnosisDir() {
        return diagnosisDir;
    }

    /**
     * @return the linkDir
     */
    public String getLinkDir() {
        return linkDir;
    }

    /**
     * @return the serialNo
     */
    public String getSerialNo() {
        return serialNo;
    }

    /**
     * @param culture the culture to set
     */
    public void setCulture(String culture) {
        // Besides the culture string itself, this value chooses the charset that encode uses for
        // title and vehicleInfo.
        this.culture = culture;
    }

    /**
     * @param diagnosisDir the diagnosisDir to set
     */
    public void setDiagnosisDir(String diagnosisDir) {
        this.diagnosisDir = diagnosisDir;
    }

    /**
     * @param displayDir the displayDir to set
     */
    public void setDisplayDir(String displayDir) {
        this.displayDir = displayDir;
    }

    /**
     * @param linkDir the linkDir to set
     */
    public void setLinkDir(String linkDir) {
        this.linkDir = linkDir;
    }

    /**
     * @param linkMenu the linkMenu to set
     */
    public void setLinkMenu(String linkMenu) {
        this.linkMenu = linkMenu;
    }

    /**
     * @param productMacroType the productMacroType to set
     */
    public void setProductMacroType(int productMacroType) {
        this.productMacroType = productMacroType;
    }

    /**
     * @param runMode the runMode to set
     */
    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    /**
     * @param scanPath the scanPath to set
     */
    public void setScanPath(String scanPath) {
        this.scanPath = scanPath;
    }

    /**
     * @param serialNo the serialNo to set
     */
    public void setSerialNo(String serialNo) {
        // A null or empty serial number encodes as a single NUL.
        this.serialNo = serialNo;
    }

    /**
     * @param supportCommBox the supportCommBox to set
     */
    public void setSupportCommBox(boolean supportCommBox) {
        this.supportCommBox = supportCommBox;
    }

    /**
     * @param supportTopology the supportTopology to set
     */
    public void setSupportTopology(int supportTopology) {
        this.supportTopology = supportTopology;
    }

    /**
     * @param systemId the systemId to set
     */
    public void setSystemId(long systemId) {
        this.systemId = systemId;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param unit the unit to set
     */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * @param userDir the userDir to set
     */
    public void setUserDir(String userDir) {
        this.userDir = userDir;
    }

    /**
     * @param vehicleInfo the vehicleInfo to set
     */
    public void setVehicleInfo(String vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    /**
     * @param vin the vin to set
     */
    public void setVin(String vin) {
        this.vin = vin;
    }


}
