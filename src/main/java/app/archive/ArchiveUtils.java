/*
 * Zips, unzips and gzips data on disk and in memory. extractZip and extractStream unpack ZIP input
 * into a directory, reject entries whose canonical path leaves it, and report percent progress to
 * a TaskCallback. extractEntry unpacks a single entry of an open ZipFile and records paths in a
 * caller's list. zipFiles feeds each source file to addFileToZip, which recurses into directories
 * and writes everything to one ZipOutputStream that zipFiles finishes and closes. The gzip helpers
 * work on byte arrays with UTF-8 text and rethrow IOExceptions unchecked through sneakyThrow.
 */
package app.archive;

import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@Deprecated
public final class ArchiveUtils {
    /**
     * Upper-cases only the part after the last "/" and rejoins it with the platform separator, so
     * "data/db/x.mdb" gives "data/db" + separator + "X.MDB". Locale.ENGLISH keeps the result
     * independent of the default locale. A null name throws NullPointerException.
     */
    public static String resolveMdbPath(String zipEntryName) {
        if (zipEntryName.lastIndexOf("/") < 0) {
            // entry in the archive root: only the name needs upper-casing
            return zipEntryName.toUpperCase(Locale.ENGLISH);
        }
        String dir = zipEntryName.substring(0, zipEntryName.lastIndexOf("/"));
        String filename = zipEntryName.substring(zipEntryName.lastIndexOf("/") + 1);
        return dir + File.separator + filename.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Returns true when every entry was written. On any exception, including the SecurityException
     * for unsafe names, it prints the stack trace, calls onComplete and returns false, and files
     * already written stay on disk. A null callback turns off all progress reporting.
     */
    public static boolean extractZip(final String filePath,
                                     final String decompressDir,
                                     final TaskCallback callback) {
        // The result of mkdirs is not checked here.
        File targetDirFile = new File(decompressDir);
        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }
        //The rate of progress
        int progress = 0;
        //Bytes written so far, compared with the total size to compute the progress
        long totalCompressEntrySize = 0L;
        //Total uncompressed size of all file entries
        long totalCompressFileSize = 0L;
        //try resource
        try (ZipInputStream inputStream = new ZipInputStream(new FileInputStream(filePath))) {
            //count the size of the entire compressed package
            if (callback != null) {
                // A ZipInputStream cannot give entry sizes in advance, so a second pass over the
                // central directory through ZipFile sums the uncompressed sizes of file entries.
                // An entry whose size is unknown (-1) lowers the sum.
                File targetZipFile = new File(filePath);
                if (targetZipFile.exists()) {
                    try (ZipFile countZipFile = new ZipFile(targetZipFile)) {
                        Enumeration e = countZipFile.entries();
                        while (e.hasMoreElements()) {
                            ZipEntry ze = (ZipEntry) e.nextElement();
                            if (ze != null && !ze.isDirectory()) {
                                totalCompressFileSize += ze.getSize();
                            }
                        }
                    } catch (IOException e) {
                        // A failed count is only printed. If the total stays 0, no progress is
                        // reported and onStart is not called.
                        e.printStackTrace();
                    }
                }
            }
            //Read each item in the compressed package, saving each item by itself
            ZipEntry zipEntry;
            // getNextEntry positions the stream at the entry's data. In the inner loop, read
            // returns -1 at the end of that entry, not at the end of the archive.
            while ((zipEntry = inputStream.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                //Guard against malicious paths: no entry name may contain ".." or start with "/"
                if ((entryName.contains("..")) || (entryName.startsWith("/"))) {
                    throw new SecurityException("Zip entry contains illegal characters: " + entryName);
                }
                // Matching is case-insensitive, so "A.MDB" is also rewritten.
                if (entryName.toLowerCase().endsWith(".mdb")) {
                    //upper-case the file name of .mdb entries
                    entryName = resolveMdbPath(entryName);
                }
                // The name resolves relative to decompressDir, so "sub/a.txt" lands in
                // decompressDir/sub/a.txt.
                File file = new File(decompressDir, entryName);
                //Make sure the entry stays inside the target directory
                if (!file.getCanonicalPath().startsWith(targetDirFile.getCanonicalPath())) {
                    throw new SecurityException("Zip entry is outside of the target dir: " + entryName);
                }
                //If it is a directory, create the directory directly
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // An existing file is not recreated; FileOutputStream truncates and overwrites
                    // it.
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    //Save information
                    try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
                        // beforeRate starts at 0 for each entry, so the first chunk of a new entry
                        // reports the current percent again.
                        byte[] data = new byte[8192];
                        int beforeRate = 0;
                        while (true) {
                            int len = inputStream.read(data);
                            if (len == -1) {
                                break;
                            }
                            outputStream.write(data, 0, len);
                            if (totalCompressFileSize != 0L && callback != null) {
                                totalCompressEntrySize += len;
                                // The multiplication happens in long before the division to keep
                                // precision. With 250 of 1000 bytes written, 250*100/1000 gives
                                // 25.
                                progress = (int) (totalCompressEntrySize * 100L / totalCompressFileSize);
                                if (beforeRate != progress) {
                                    callback.onProgress(progress);
                                    beforeRate = progress;
                                }
                            }
                        }
                        outputStream.flush();
                    } catch (final Exception e) {
                        throw e;
                    }
                }
                // closeEntry skips any unread data so the next getNextEntry starts at a clean
                // boundary.
                inputStream.closeEntry();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onComplete();
            }
            return false;
        } finally {
            //report once every byte has been written
            if (totalCompressFileSize != 0L) {
                if (totalCompressEntrySize >= totalCompressFileSize) {
                    if (callback != null) {
                        callback.onStart();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes one entry to targetDirFile/entryName after a containment check. It adds the target
     * path, and the parent path when that is not already listed, to files, which must hold only
     * Strings because of the cast. It returns false when a directory cannot be made or the target
     * is an existing directory. Copy errors propagate as IOException.
     */
    public static boolean extractEntry(File targetDirFile, List files, ZipFile zipFile, ZipEntry zipEntry,
            String entryName) throws IOException {
        File targetFile = new File(targetDirFile, entryName);
        //Make sure the entry stays inside the target directory
        String targetDirPath = targetDirFile.getCanonicalPath();
        String targetPath = targetFile.getCanonicalPath();
        // The trailing separator stops a sibling such as "/out2" from passing for "/out". The
        // equals test still admits the directory itself.
        String targetDirPrefix = targetDirPath.endsWith(File.separator)
                ? targetDirPath : targetDirPath + File.separator;
        if (!targetPath.equals(targetDirPath) && !targetPath.startsWith(targetDirPrefix)) {
            throw new SecurityException("Zip entry is outside of the target dir: " + entryName);
        }
        files.add(targetFile.getPath());
        String targetFileParentPath = targetFile.getParent();
        // The flag ends up false when the parent path is already present, so the parent is added
        // at most once per call.
        boolean contains = true;
        for (Iterator iterator2 = files.iterator(); iterator2.hasNext(); ) {
            if (((String) iterator2.next()).equals(targetFileParentPath)) {
                contains = false;
            }
        }
        boolean next = contains;
        if (next) {
            files.add(targetFileParentPath);
        }

        if (zipEntry.isDirectory()) {
            //Create a directory
            return ensureDirectory(targetFile);
        } else {
            boolean ready;
            //First determine whether the target file is a file, or whether it is a directory
            if (targetFile.exists()) {
                // An existing regular file is overwritten; an existing directory makes the method
                // return false.
                ready = targetFile.isFile();
            } else {
                //Make sure the parent directory of the file exists
                boolean result = ensureDirectory(targetFile.getParentFile());

                if (!result) {
                    return false;
                }

                try {
                    ready = targetFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    ready = false;
                }
            }
            if (!ready) {
                return false;
            }

            //Copy the entry's content into the target file
            InputStream in = null;
            OutputStream out = null;
            // Both streams are closed in finally, so the copy releases them even when a read or
            // write throws.
            try {
                in = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                out = new BufferedOutputStream(new FileOutputStream(targetFile));
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            return true;
        }
    }

    /**
     * Returns false only when a child call returns false; every other path returns true or throws
     * IOException.
     */
    public static boolean addFileToZip(File file, String relativePath, ZipOutputStream zipOut) throws IOException {
        // The path is joined with "/", and an empty or blank relativePath yields just
        // the name; for example "docs" and "a.txt" give "docs/a.txt".
        String currentEntryPath = relativePath + (isBlank(relativePath) ? "" : "/") + file.getName();

        if (file.isDirectory()) {
            // listFiles gives null on an I/O error. That case, like an empty directory, is stored
            // as a single entry ending in "/", which ZipEntry treats as a directory.
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File childFile : files) {
                    boolean success = addFileToZip(childFile, currentEntryPath, zipOut);
                    if (!success) {
                        return false;
                    }
                }
            } else {
                ZipEntry entry = new ZipEntry(currentEntryPath + "/");
                entry.setComment(null);

                zipOut.putNextEntry(entry);
                zipOut.closeEntry();
            }
        } else {
            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));

                ZipEntry entry = new ZipEntry(currentEntryPath);
                entry.setComment(null);

                // ZipOutputStream needs putNextEntry before the data and closeEntry after it, in
                // that order, for each entry.
                zipOut.putNextEntry(entry);

                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf, 0, 8192)) != -1) {
                    zipOut.write(buf, 0, len);
                }
                zipOut.closeEntry();
            } finally {
                if (in != null) {
                    //close must be written to the finally, otherwise if there is an exception, the stream will not be closed
                    in.close();
                }
            }
        }
        return true;
    }

    /**
     * Rethrows the checked exception unchanged and undeclared, as @SneakyThrows does, so the code
     * also compiles where lombok is not run.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler asks for no throws
        // clause. The cast is erased, so the original checked exception propagates. The declared
        // return type lets callers write "throw sneakyThrow(e)".
        throw (T) t;
    }

    @SneakyThrows
    public static byte[] compressString(String src) {
        //try resource
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             GZIPOutputStream gout = new GZIPOutputStream(out)) {
            // A null src throws NullPointerException here.
            gout.write(src.getBytes("UTF-8"));
            // The gzip trailer is only written on finish or close, so closing before toByteArray
            // is needed for complete output. The later close by try-with-resources does nothing
            // further.
            gout.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @SneakyThrows
    public static byte[] compressBytes(byte[] src) {
        //try resource
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             GZIPOutputStream gout = new GZIPOutputStream(out)) {
            gout.write(src);
            // As in compressString, closing first makes the trailer part of the returned bytes.
            gout.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns true only if the path is a directory after the call. A null argument, an existing
     * regular file or a failed mkdirs gives false.
     */
    public static boolean ensureDirectory(File directory) {
        if (directory != null) {
            if (directory.exists()) {
                return directory.isDirectory();
            } else {
                return directory.mkdirs();
            }
        }
        return false;
    }

    /**
     * A null collection returns false without creating zipFile. Otherwise the archive is created
     * even for an empty collection, and each top-level file becomes an entry named after itself.
     */
    public static boolean zipFiles(Collection<File> srcFiles, File zipFile) throws IOException {
        if (srcFiles != null) {
            boolean result = true;
            ZipOutputStream zipOut = null;
            try {
                //create ZIP
                zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
                for (Iterator i = srcFiles.iterator(); i.hasNext(); ) {
                    if (!addFileToZip((File) i.next(), "", zipOut)) {
                        result = false;
                        break;
                    }
                }
            } finally {
                if (zipOut != null) {
                    //Complete and close ZIP
                    zipOut.finish();
                    zipOut.close();
                }
            }
            return result;
        }
        return false;
    }

    /**
     * Inverse of compressString: decompressToString(compressString("abc")) returns "abc". Input
     * that is not gzip raises an IOException, rethrown unchecked.
     */
    @SneakyThrows
    public static String decompressToString(byte[] src) {
        //try resource
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(src))) {
            int n;
            byte[] buf = new byte[1024];
            while ((n = gin.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Blank means null, empty or made only of Character.isWhitespace characters, so " \t" is blank
     * and " a" is not.
     */
    public static boolean isBlank(final String src) {
        if (src == null) {
            return true;
        } else if (src.length() == 0) {
            return true;
        } else {
            int strLen = src.length();
            for (int i = 0; i < strLen; ++i)
                if (!Character.isWhitespace(src.charAt(i))) {
                    return false;
                }
            return true;
        }
    }

    /**
     * Unlike extractZip, it rethrows failures instead of returning false. The callback is called
     * without a null check, so it must not be null.
     */
    public static void extractStream(InputStream inputStream, String decompressDir, final TaskCallback callback)
            throws IOException {
        File targetDirFile = new File(decompressDir);
        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }
        //The rate of progress
        int progress = 0;
        //The amount of each compressed packet
        long compressEntitySize = 0;
        //Available size of the input, used as the total for the progress
        long totalCompressFileSize = inputStream.available();
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(inputStream))) {
            ZipEntry zipEntry;
            while ((zipEntry = zin.getNextEntry()) != null) {
                String entryName = decompressDir + File.separator + zipEntry.getName();
                //Make sure the entry stays inside the target directory
                if (!new File(entryName).getCanonicalPath()
                        .startsWith(targetDirFile.getCanonicalPath() + File.separator)) {
                    throw new SecurityException("Zip entry is outside of the target dir: " + zipEntry.getName());
                }
                //Check if it is a file or directory, if it's a directory, create it
                if (!zipEntry.isDirectory()) {
                    zipEntry.getName();
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(entryName))) {
                        int READ_BUFFER_SIZE = 8192;
                        byte[] readBuffer = new byte[READ_BUFFER_SIZE];
                        int readLen;
                        while ((readLen = zin.read(readBuffer)) != -1) {
                            bos.write(readBuffer, 0, readLen);
                        }
                        // getCompressedSize is -1 when the size is unknown in the stream, which
                        // lowers the running sum.
                        compressEntitySize += zipEntry.getCompressedSize();
                        if (totalCompressFileSize > 0) {
                            progress = (int) ((long) 100 * compressEntitySize / totalCompressFileSize);
                            callback.onProgress(progress);
                        }
                    }
                } else {
                    File unpackFile = new File(entryName);
                    unpackFile.mkdirs();
                }
                zin.closeEntry();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and rethrown. finally still calls onStart on both paths.
            throw e;
        } finally {
            //always notify the callback when extraction ends
            callback.onStart();
        }
    }

}
