/*
 * End-of-central-directory record model with directory size and offset, disk number and entry
 * count, tagged with its signature.
 */
package zip;

import net.lingala.zip4j.headers.HeaderSignature;

public final class EndOfCentralDirectory extends ZipHeader {

    public long centralDirSize;
    public long centralDirOffset;
    public int diskNumber;
    public int entryCount;

    public EndOfCentralDirectory() {
        store = HeaderSignature.END_OF_CENTRAL_DIRECTORY;
    }
}
