package zip.aes;

import net.lingala.zip4j.exception.ZipException;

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
     * from other ZipException errors.
     */
    public static CompressionMethod fromCode(int code) throws ZipException {
        for (CompressionMethod compressionMethod : CompressionMethod.values()) {
            if (compressionMethod.code == code) {
                return compressionMethod;
            }
        }
        
        throw new ZipException("Unknown compression method", ZipException.Type.UNKNOWN_COMPRESSION_METHOD);
    }
}
