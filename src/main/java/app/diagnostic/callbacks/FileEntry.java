/*
 * Mutable data holder for one file entry; each entry starts enabled.
 */
package app.diagnostic.callbacks;

public final class FileEntry {
    public String culture;
    public String description;
    public boolean enabled = true;
    public String path;
    public String version;
    public String url;
}
