/*
 * Zip64 end-of-central-directory locator model; totalEntries starts at -1 until assigned.
 */
package zip;

public final class Zip64EndLocator extends ZipHeader {
    public long zip64EndOffset;
    public int diskWithZip64;
    public long totalDisks;
    public long totalEntries = -1;

    public Zip64EndLocator() {
    }
}
