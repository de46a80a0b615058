package app.archive;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The codec of the record and report blobs: text is stored gzip-compressed as UTF-8 bytes
 * (ArchiveUtils.compressString), and read back with the reverse. Also unzips an archive into a
 * folder.
 */
public final class BlobCodec {

    public static byte[] encode(String text) {
        return text == null ? null : ArchiveUtils.compressString(text);
    }

    public static String decode(byte[] blob) {
        return blob == null ? null : ArchiveUtils.decompressToString(blob);
    }

    public static byte[] compress(String text) {
        return ArchiveUtils.compressString(text);
    }

    public static String decompressToString(byte[] bytes) {
        return ArchiveUtils.decompressToString(bytes);
    }

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * Extracts every entry of the zip into the folder and returns the files written (folders
     * left out); null when either argument is null or the archive can't be read.
     */
    public static List<File> unzip(File zip, File folder) {
        if (zip == null || folder == null) {
            return null;
        }
        List<File> files = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            List<String> paths = new ArrayList<>();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!ArchiveUtils.extractEntry(folder, paths, zipFile, entry, entry.getName())) {
                    return null;
                }
                if (!entry.isDirectory()) {
                    files.add(new File(folder, entry.getName()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return files;
    }
}
