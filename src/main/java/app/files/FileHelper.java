/*
 * Wraps one root directory: it lists the root's entries as iNode records, copies single files and
 * whole directory trees, and collects entry names from a fixed depth. listNodes reads the root set
 * in the constructor. On API 26 and above it walks a java.nio DirectoryStream; below that it uses
 * File.listFiles, and both paths build the same records. copyDirectory recurses through
 * subdirectories and passes each regular file to copyFile. listNames converts how far a path lies
 * below a prefix into the remaining depth for listFilesToDepth, so names come from three levels
 * below the prefix.
 */
package app.files;

import android.os.Build;
import android.text.TextUtils;

import app.archive.FileUtils;

import com.draronex.diagnostic.fs.manager.iNode;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class FileHelper {

    public String rootPath;
    /**
     * The directory that listNodes enumerates; rootPath keeps the string exactly as it was passed
     * in.
     */
    public File rootDir;

    /**
     * Rejects only a root that exists as a regular file. A missing path passes, and listNodes then
     * returns an empty array on both API branches.
     */
    public FileHelper( String root ) throws Exception {
        this.rootPath = root;
        this.rootDir = new File(rootPath);

        if (rootDir.isFile()) {
            throw new Exception("root must be a directory.");
        }
    }

    /**
     * Puts directories before files, comparing names with case-sensitive String.compareTo within
     * each group. For example, directory "b" against file "a" gives -1, so the directory sorts
     * first. Arguments that are not iNode throw ClassCastException.
     */
    public static final class FileNodeComparator implements Comparator {

        @Override
        public final int compare( Object obj1, Object obj2 ) {
            iNode node1 = (iNode) obj1;
            iNode node2 = (iNode) obj2;

            if (node1.isFile()) {
                if (node2.isFile()) {
                    return node1.getName().compareTo( node2.getName() );
                }
                return (1);
            }

            if (node2.isFile()) {
                return (-1);
            }

            return node1.getName().compareTo( node2.getName() );
        }
    }

    /**
     * Returns entries in the order the filesystem yields them, unsorted. Hidden entries are
     * skipped unless includeHidden is true, and the size is set only for regular files. On API 26
     * and above, an IOException is printed and whatever was collected so far is returned.
     */
    public final iNode[] listNodes(boolean includeHidden) {

        ArrayList<iNode> nodes = new ArrayList<>();

        int SDK_INT = android.os.Build.VERSION.SDK_INT;

        // java.nio.file is only available from API 26, hence the listFiles fallback below it.
        if (SDK_INT >= android.os.Build.VERSION_CODES.O) // java.nio.file.DirectoryStream
        {
            DirectoryStream<Path> stream = null;
            try {
                stream = Files.newDirectoryStream(rootDir.toPath());

                for (Path entryPath : stream) {
                    File entry = entryPath.toFile();

                    if (!includeHidden) {
                        if (entry.isHidden()) {
                            continue;
                        }
                    }

                    iNode n = new iNode();
                    n.setFile(entry.isFile());
                    n.setModifiedData(entry.lastModified());
                    n.setName( entry.getName() );
                    n.setPath( entry.getAbsolutePath() );
                    if (n.isFile()) {
                        n.setSize( entry.length() );
                    }
                    nodes.add( n );
                }

            } catch( IOException e ){
                e.printStackTrace();
            } finally{
                // Closing in finally releases the directory handle even when iteration failed.
                if( stream != null ){
                    try {
                        stream.close();
                    } catch( IOException e ){}
                }
            }
        }
        else
        {
            File[] entries = rootDir.listFiles();
            // A root that is not a readable directory yields no entries.
            for (File entry : entries != null ? entries : new File[0]) {

                if (!includeHidden) {
                    if (entry.isHidden()) {
                        continue;
                    }
                }

                iNode n = new iNode();
                n.setFile(entry.isFile());
                n.setModifiedData(entry.lastModified());
                n.setName(entry.getName());
                n.setPath(entry.getAbsolutePath());
                if (n.isFile()) {
                    n.setSize(entry.length());
                }
                nodes.add(n);
            }
        }

        // The array is sized exactly, so toArray fills it instead of allocating a new one.
        iNode[] arr = new iNode[nodes.size()];
        nodes.toArray( arr );
        nodes.clear();
        return arr;
    }

    /**
     * Walks depth first and builds each target path by appending "/" and the entry name. The first
     * failing file or subtree returns false, and anything already copied stays in place.
     */
    public final boolean copyDirectory(File srcDir, File dest) {

        if( !dest.exists() ){
            FileUtils.makeDirectories( dest.getPath() );
        }

        File[] fileList = srcDir.listFiles();
        for (File file : fileList) {

            File destFile = new File(dest.getPath() + "/" + file.getName());

            if (file.isFile()) {
                if (!copyFile(file, destFile)) {
                    return (false);
                }
            } else {
                if (!copyDirectory(file, destFile)) {
                    return (false);
                }
            }
        }
        return (true);
    }

    public final boolean copyFile(File srcFile, File destFile) {
        // On API 26 and above this creates missing parent directories and copies through
        // FileChannels. An IOException is swallowed and ends at the false below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            FileChannel srcChannel = null;
            FileChannel destChannel = null;
            try {

                String parent = destFile.getParent();
                File parentDir = new File(parent);
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }

                srcChannel = FileChannel.open(srcFile.toPath(), StandardOpenOption.READ);
                // CREATE with TRUNCATE_EXISTING overwrites an existing destination instead of
                // appending to it.
                destChannel = FileChannel.open(destFile.toPath(),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE);

                // A single call copies from position 0 for the source's current size.
                destChannel.transferFrom(srcChannel, 0, srcChannel.size());
                return (true);

            } catch (IOException e) {
            } finally {
                try {
                    if (srcChannel != null) {
                        srcChannel.close();
                    }
                } catch (IOException e) {
                }

                try {
                    if (destChannel != null) {
                        destChannel.close();
                    }
                } catch (IOException e) {
                }
            }
        } else {
            String copiedPath = FileUtils.copyFileStream(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
            // Success below API 26 means FileUtils.copyFileStream returned a non-empty path.
            return !TextUtils.isEmpty(copiedPath);
        }
        // Reached only when the API 26 branch caught an IOException.
        return (false);
    }

    /**
     * Names are targeted three levels below prefix. For example, with prefix "/a" and dictFlag
     * "/a/b", the relative path is "b", one segment, so depth 2 collects names two levels under
     * /a/b.
     */
    public final List<String> listNames(String prefix, String dictFlag) {

        List<String> list = new ArrayList<>();

        // A dictFlag that does not contain prefix yields an empty list.
        if (!dictFlag.contains(prefix)) return list;
        String relativePath = dictFlag.replace(prefix, "");
        if (TextUtils.isEmpty(relativePath)) {
            listFilesToDepth(dictFlag, list, 3);//递3层

        } else {
            // Drops the leading slash before splitting. More than three segments matches no branch
            // and returns an empty list.
            String[] paths = relativePath.replaceFirst("/", "").split("/");
            int len = paths.length;
            if (len == 1) {
                listFilesToDepth(dictFlag, list, 2);//递2层

            } else if (len == 2) {
                listFilesToDepth(dictFlag, list, 1);//递1层

            } else if (len == 3) {
                listFilesToDepth(dictFlag, list, 0);
            }
        }
        return list;
    }

    /**
     * Descends depth levels, then adds the name of each path that is not a regular file. For
     * example, depth 1 on a directory holding subdirectory "b" and file "c.txt" adds only "b".
     * Regular files met above the target level give null from listFiles and are dropped.
     */
    public final void listFilesToDepth(String filePath, List<String> files, int depth) {
        if (depth == 0) {
            File file = new File(filePath);
            if (!file.isFile()) {
                files.add(file.getName());
            }
            return;
        }
        File[] fs = new File(filePath).listFiles();
        if (fs == null) return;
        depth -= 1;
        for (int i = 0, len = fs.length; i < len; i++) {
            listFilesToDepth(fs[i].getPath(), files, depth);
        }
    }
}
