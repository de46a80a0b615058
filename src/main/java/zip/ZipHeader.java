package zip;

import net.lingala.zip4j.headers.HeaderSignature;

/**
 * Base of the zip records: store is the signature of the record type.
 */
public abstract class ZipHeader {
    public HeaderSignature store;
}
