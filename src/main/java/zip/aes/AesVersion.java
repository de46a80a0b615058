/*
 * Enum of the two AES versions, each holding the number stored for it.
 */
package zip.aes;

import net.lingala.zip4j.exception.ZipException;

/**
 * Stored version numbers map to constants; anything other than 1 or 2 throws ZipException.
 */
public enum AesVersion {
    ONE(1),
    TWO(2);
    
    private int versionNumber;
    
    private AesVersion(int versionNumber) {
        this.versionNumber = versionNumber;
    }
    
    /**
     * Scans values() in order. fromVersion(2) skips ONE and returns TWO, while fromVersion(3)
     * finds no match and throws.
     */
    public static AesVersion fromVersion(int versionNumber) throws ZipException {
        for (AesVersion version : AesVersion.values()) {
            if (version.versionNumber == versionNumber) {
                return version;
            }
        }
        
        throw new ZipException("Unsupported Aes version");
    }
}
