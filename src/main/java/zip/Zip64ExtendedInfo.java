/*
 * Zip64 extended information record holding 64-bit sizes, offset and disk number, each starting at
 * -1 until assigned.
 */
package zip;

public final class Zip64ExtendedInfo extends ZipHeader {
    public long uncompressedSize64;
    public long compressedSize64 = -1;
    public long offset64 = -1;
    public int diskNumber64 = -1;

    public Zip64ExtendedInfo() {
        uncompressedSize64 = -1;
        compressedSize64 = -1;
        offset64 = -1;
        diskNumber64 = -1;
    }
}
