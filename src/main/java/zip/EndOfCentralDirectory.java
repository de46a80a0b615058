package zip;

import app.storage.CachedDbAccess;
import zip.header.HeaderType;

public final class EndOfCentralDirectory extends CachedDbAccess {

    public long centralDirSize;
    public long centralDirOffset;
    public int diskNumber;
    public int entryCount;

    /**
     * Tags this record with the end-of-central-directory header type.
     */
    public EndOfCentralDirectory() {
        super(2);
        store = HeaderType.END_OF_CENTRAL_DIRECTORY;
    }
}
