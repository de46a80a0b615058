/*
 * Central directory entry model that adds the local header offset, external attributes and extra
 * bytes to the shared file header fields.
 */
package zip;

import net.lingala.zip4j.headers.HeaderSignature;

import java.util.Objects;

public final class CentralDirectoryHeader extends FileHeader {
    public long headerOffset;
    public int externalAttr;
    public byte[] extraBytes;

    public CentralDirectoryHeader() {
        this.store = HeaderSignature.CENTRAL_DIRECTORY;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;
        CentralDirectoryHeader that = (CentralDirectoryHeader) obj;
        // The parent check already requires equal file names. The offset compared is offset64 when
        // Zip64 info exists, else headerOffset.
        long thisOffset = (this.zip64Info != null) ? this.zip64Info.offset64 : this.headerOffset;
        long thatOffset = (that.zip64Info != null) ? that.zip64Info.offset64 : that.headerOffset;
        return thisOffset == thatOffset;
    }

    @Override
    public final int hashCode() {
        // The hash uses the name and the same effective offset that equals compares, keeping the
        // two consistent.
        long offset = (this.zip64Info != null) ? this.zip64Info.offset64 : this.headerOffset;
        return Objects.hash(this.fileName, offset);
    }

    @Override
    public final String toString() {
        return this.fileName;
    }
}
