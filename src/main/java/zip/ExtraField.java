/*
 * Generic zip extra field with a header id, a data size and a raw payload.
 */
package zip;

public final class ExtraField extends ZipHeader {
    public long headerId;
    public int dataSize;
    public byte[] payload;

    public ExtraField() {
    }
}
