/*
 * Fields shared by local and central zip file headers: sizes, name, CRC, timestamp, flags, Zip64
 * and AES records, compression method and extra fields.
 */
package zip;

import zip.aes.CompressionMethod;

import java.util.List;

public abstract class FileHeader extends ZipHeader {

    public long uncompressedSize;
    public String fileName;
    public long compressedSize;
    public long lastModified;
    public long crc;
    public byte[] data;
    public boolean directory;
    public boolean encrypted;
    public boolean utf8;
    public int versionNeeded;
    public int diskStart;
    public boolean hasDataDescriptor;
    public Zip64ExtendedInfo zip64Info;
    public AesExtraField aesInfo;
    public CompressionMethod compression;
    public List<ExtraField> extraFields;

    public FileHeader() {
        this.compressedSize = 0;
        this.crc = 0;
        this.lastModified = 0;
        this.diskStart = 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof FileHeader)) return false;
        FileHeader thatFileHeader = (FileHeader) obj;
        // Equality rests on file names alone, so this header's fileName must be set before
        // comparing.
        return fileName.equals(thatFileHeader.fileName);
    }
}
