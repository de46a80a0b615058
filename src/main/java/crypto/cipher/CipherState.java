package crypto.cipher;

/**
 * The three keys of the traditional PKWARE (ZipCrypto) stream cipher, updated with each plain byte.
 */
public final class CipherState {
    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i;
            for (int j = 0; j < 8; j++) {
                r = (r & 1) == 1 ? (r >>> 1) ^ 0xedb88320 : r >>> 1;
            }
            CRC_TABLE[i] = r;
        }
    }

    public final int[] keys = new int[3];

    public final void updateKeys(byte b) {
        keys[0] = crc32(keys[0], b);
        keys[1] += keys[0] & 0xff;
        keys[1] = keys[1] * 134775813 + 1;
        keys[2] = crc32(keys[2], (byte) (keys[1] >> 24));
    }

    /**
     * The next byte of the key stream.
     */
    public final byte decryptByte() {
        int temp = keys[2] | 2;
        return (byte) ((temp * (temp ^ 1)) >>> 8);
    }

    private static int crc32(int crc, byte b) {
        return (crc >>> 8) ^ CRC_TABLE[(crc ^ b) & 0xff];
    }
}
