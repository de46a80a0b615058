package zip.aes;

import zip.exception.CryptoException;

public enum CompressionMethod {
    STORE(0),
    DEFLATE(8),
    AES_INTERNAL_ONLY(99);
    
    private int code;
    
    private CompressionMethod(int code) {
        this.code = code;
    }
    
    /**
     * Unlisted codes throw with UNKNOWN_COMPRESSION_METHOD, so callers can tell this failure apart
     * from other CryptoException errors.
     */
    public static CompressionMethod fromCode(int code) throws CryptoException {
        for (CompressionMethod compressionMethod : CompressionMethod.values()) {
            if (compressionMethod.code == code) {
                return compressionMethod;
            }
        }
        
        throw new CryptoException("Unknown compression method", CryptoException.ErrorCode.UNKNOWN_COMPRESSION_METHOD);
    }
}
