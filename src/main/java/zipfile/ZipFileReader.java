/*
 * Wraps a zip4j ZipFile for one path. readZipInfo opens it with the current charset and copies
 * each central-directory entry into a new ZipModel. getSplitZipFiles and extractFile open it
 * lazily the first time they are called. A new charset takes effect only on the next readZipInfo,
 * which closes the old handle first; after close, the next lazy call reopens the file.
 */
package zipfile;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import zip.CentralDirectoryHeader;
import zip.ZipModel;

/**
 * Reads a zip file's central directory into zipModel, with entry names decoded by charset, and
 * extracts entries. The reading and extracting are done by zip4j.
 */
public final class ZipFileReader implements Closeable {
    public final File file;
    public Charset charset = StandardCharsets.UTF_8;
    public ZipModel zipModel;
    private ZipFile zip;

    public ZipFileReader(String path) {
        this.file = new File(path);
    }

    /**
     * Reads the headers again with the current charset.
     */
    public final void readZipInfo() throws ZipException {
        // Closing first keeps a reread from leaving the previous handle open.
        closeQuietly();
        zip = new ZipFile(file);
        // The charset must be set before getFileHeaders, since entry names are decoded when the
        // headers are read.
        zip.setCharset(charset);
        List<FileHeader> headers = zip.getFileHeaders();
        ZipModel model = new ZipModel();
        model.zipFile = file;
        // The exists check short-circuits, so zip4j is not asked about a file that is absent.
        model.splitArchive = file.exists() && zip.isSplitArchive();
        for (FileHeader header : headers) {
            CentralDirectoryHeader entry = new CentralDirectoryHeader();
            entry.fileName = header.getFileName();
            entry.uncompressedSize = header.getUncompressedSize();
            entry.compressedSize = header.getCompressedSize();
            entry.crc = header.getCrc();
            entry.lastModified = header.getLastModifiedTime();
            entry.directory = header.isDirectory();
            entry.encrypted = header.isEncrypted();
            entry.headerOffset = header.getOffsetLocalHeader();
            model.centralDirectory.fileHeaders.add(entry);
        }
        // Assigned only after every entry is copied, so a ZipException part-way leaves the
        // previous zipModel in place.
        zipModel = model;
    }

    public final List<File> getSplitZipFiles() throws ZipException {
        if (zip == null) {
            readZipInfo();
        }
        return zip.getSplitZipFiles();
    }

    /**
     * Extracts one entry into destination under newName.
     */
    public final void extractFile(CentralDirectoryHeader header, String destination, String newName) throws ZipException {
        if (zip == null) {
            readZipInfo();
        }
        zip.extractFile(header.fileName, destination, newName);
    }

    @Override
    public final void close() throws IOException {
        if (zip != null) {
            zip.close();
            zip = null;
        }
    }

    /**
     * The close failure is printed instead of thrown, so readZipInfo throws only ZipException.
     */
    private void closeQuietly() {
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
