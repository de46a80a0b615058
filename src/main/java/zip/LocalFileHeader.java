package zip;

import zip.header.HeaderType;

public final class LocalFileHeader extends FileHeader {

    /**
     * Only tags the header type; every field comes from FileHeader.
     */
    public LocalFileHeader() {
        this.store = HeaderType.LOCAL_FILE_HEADER;
    }
}
