package app.archive;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Unzips a package archive into a folder and returns the files it wrote.
 */
public final class ZipExtractor {

    public static List<File> unzipFile(File zipFile, File folder) throws IOException {
        List<File> files = BlobCodec.unzip(zipFile, folder);
        if (files == null) {
            throw new IOException("unzip failed: " + zipFile);
        }
        return files;
    }
}
