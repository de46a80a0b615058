/*
 * Local file header model: the shared header fields tagged with the local-header signature.
 */
package zip;

import net.lingala.zip4j.headers.HeaderSignature;

public final class LocalFileHeader extends FileHeader {

    public LocalFileHeader() {
        this.store = HeaderSignature.LOCAL_FILE_HEADER;
    }
}
