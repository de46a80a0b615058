package zip;

import app.storage.CachedDbAccess;

/**
 * Nothing here ties dataSize to payload.length, so the two can differ.
 */
public final class ExtraField extends CachedDbAccess {
    public long headerId;
    public int dataSize;
    public byte[] payload;

    public ExtraField() {
        super(2);
    }
}
