/*
 * Pairs one MIME type with one file extension as stored by MimeTypeLoader; toString prints both
 * for its log lines.
 */
package mime;

public final class MimeTypeEntry {
    public String mimeType;
    public String extension;

    @Override
    public final String toString() {
        return (new StringBuilder("MIMETypeEntry: ")).append(this.mimeType).append(", ").append(this.extension).toString();
    }

    public MimeTypeEntry(String mimeType, String extension) {
        this.mimeType = mimeType;
        this.extension = extension;
    }
}
