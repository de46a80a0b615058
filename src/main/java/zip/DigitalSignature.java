package zip;

import app.storage.CachedDbAccess;

public final class DigitalSignature extends CachedDbAccess {

    public long signatureOffset;

    /**
     * This record holds only the signature offset.
     */
    public DigitalSignature() {
        super(2);
    }
}
