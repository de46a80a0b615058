/*
 * In-memory model of a whole zip archive: its file, central directory entries, end record,
 * signature and Zip64 locator, plus Zip64 and split flags. The constructor gives each record a
 * fresh empty instance.
 */
package zip;

import java.io.File;
import java.util.ArrayList;

public final class ZipModel implements Cloneable {

    public File zipFile;
    public FileHeaderList centralDirectory;
    public EndOfCentralDirectory endRecord;
    public DigitalSignature digitalSignature;
    public Zip64EndLocator zip64Locator;
    public boolean zip64 = false;
    public boolean splitArchive = false;

    public ZipModel() {
        new ArrayList<>();
        new ArrayList<>();
        this.centralDirectory = new FileHeaderList();
        this.endRecord = new EndOfCentralDirectory();
        this.digitalSignature = new DigitalSignature();
        this.zip64Locator = new Zip64EndLocator();
        this.zip64 = false;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares every record object with the
        // original.
        return super.clone();
    }
}
