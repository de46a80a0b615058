package app.archive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips a package archive into a folder and returns what it wrote, as ArchiveUtils.extractEntry
 * lists it: each file with its folder, so that the installer finds the version folders. A folder
 * in place of the archive (a USB copy install hands over its DRARONEX folder) is copied instead.
 */
public final class ZipExtractor {

    public static List<File> unzipFile(File zipFile, File folder) throws IOException {
        List<String> paths = new ArrayList<>();
        if (zipFile.isDirectory()) {
            if (!FileUtils.copyDirectory(zipFile.getAbsolutePath(), folder.getPath())) {
                throw new IOException("copy failed: " + zipFile);
            }
            for (File file : FileUtils.listAllFiles(zipFile.getAbsolutePath(), null)) {
                File target = new File(folder, file.getPath().substring(zipFile.getAbsolutePath().length() + 1));
                paths.add(target.getPath());
                if (!paths.contains(target.getParent())) {
                    paths.add(target.getParent());
                }
            }
        } else {
            try (ZipFile zip = new ZipFile(zipFile)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!ArchiveUtils.extractEntry(folder, paths, zip, entry, entry.getName())) {
                        throw new IOException("unzip failed: " + zipFile);
                    }
                }
            }
        }
        List<File> files = new ArrayList<>();
        for (String path : paths) {
            files.add(new File(path));
        }
        return files;
    }
}
