/*
 * Zip digital-signature record model holding only the signature offset.
 */
package zip;

public final class DigitalSignature extends ZipHeader {

    public long signatureOffset;

    public DigitalSignature() {
    }
}
