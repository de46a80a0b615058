package zip.aes;

import zip.exception.CryptoException;

/**
 * Stored version numbers map to constants; anything other than 1 or 2 throws CryptoException.
 */
public enum AesVersion {
    ONE(1),
    TWO(2);
    
    private int versionNumber;
    
    private AesVersion(int versionNumber) {
        this.versionNumber = versionNumber;
    }
    
    public static AesVersion fromVersion(int versionNumber) throws CryptoException {
        for (AesVersion version : AesVersion.values()) {
            if (version.versionNumber == versionNumber) {
                return version;
            }
        }
        
        throw new CryptoException("Unsupported Aes version");
    }
}
