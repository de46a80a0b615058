package app.profile;

/**
 * A diagnostic package found on disk: its code (the brand folder's name), its version (the
 * "V..." folder's name) and that version folder's path.
 */
public final class PackageEntry {
    public String packageCode;
    public String version;
    public String sourcePath;

    public PackageEntry(String packageCode, String version, String sourcePath) {
        this.packageCode = packageCode;
        this.version = version;
        this.sourcePath = sourcePath;
    }
}
