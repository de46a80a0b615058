package app.archive;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.common.ToggleRunner;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.TextFormats;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public final class FileUtils {
    public static final int NONE = 0x00000000;

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Delete a directory.
     * @param filePath the file path string can't be null;
     * @return whether delete the directory success.
     */
    public static boolean deleteDirectory( String filePath) {
        boolean flag = false;
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // A missing path or a plain file returns false without deleting anything.
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return flag;
        }
        flag = true;
        File[] files = dirFile.listFiles();
        // 遍历删除文件夹下的所有文件(包括子目录)
        if(files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    // 删除子文件
                    flag = deleteFile(files[i].getAbsolutePath());
                    if (!flag)
                    {
                        break;
                    }
                } else if (files[i].isDirectory()) {
                    flag = deleteDirectory(files[i].getAbsolutePath());
                    if (!flag)
                    {
                        break;
                    }
                }
            }
        }
        if (!flag)
        {
            return flag;
        }
        // The directory itself is deleted last, because File.delete fails on a directory that
        // still has entries. The first failing child stops the walk and leaves the remaining
        // entries in place.
        return dirFile.delete();
    }

    public static boolean exists(String path) {
        return isPathExists(path);
    }

    /**
     * check the path is valid.
     * @param path the check path
     * @return the checked path is valid
     */
    public static boolean isPathExists(String path){
        // An empty or null path counts as not existing.
        if (TextUtils.isEmpty(path))
        {
            return false;
        }
        return new File(path).exists();
    }

    public static boolean replaceFile(String sourceFile, String tagFile)
    {
        // move through a temporary name before the final rename
        String renameTemp = tagFile + "lxh";
        File from = new File(sourceFile);
        File temp = new File(renameTemp);
        File to = new File(tagFile);
        from.renameTo(temp);
        return temp.renameTo(to);

    }

    /**
     * write the content to the path use UTF-8 encodel.
     * @param path the writed path
     * @param content the write content
     * @param append whether append mode when write the content
     * @param encoding the file encoding, empty for UTF-8, when read or write the file should by the encoding.
     * @return the write result
     */
    public static boolean writeString(String path,String content,boolean append,String encoding) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (content == null) {
            content = "";
        }
        // An empty encoding falls back to UTF-8, and reads of this file should use the same
        // encoding.
        if (TextUtils.isEmpty(encoding)) {
            encoding = "UTF-8";
        }
        // A missing file is created first, together with its parent directories.
        if(!isPathExists(path))
        {
            File file = new File(path);
            if (!createFile(file))
            {
                return  false;
            }
        }
        OutputStreamWriter outStreamWriter = null;
        FileOutputStream outputStream = null;
        try {
            // With append set to false, existing content is replaced.
            outputStream = new FileOutputStream(path, append);
            outStreamWriter = new OutputStreamWriter(outputStream, encoding);
            outStreamWriter.write(content);
            outStreamWriter.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }finally {
            closeQuietly(outputStream);
            closeQuietly(outStreamWriter);
        }
        return true;
    }

    /**
     * Get the md5 value of the file.
     * @param file the src
     * @param bufferSize to optimize the read process, 0 or 1024 is recommend.
     * @return the md5 value of the file.
     */
    public static String getFileMd5(File file, int bufferSize) {
        // A directory or missing file gives null, without opening the file.
        if (!file.isFile()){
            return null;
        }
        FileInputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Zero or negative sizes fall back to 1024.
            if (bufferSize <= 0) { bufferSize = 1024; }
            // Positive sizes are rounded up to the next multiple of 1024. For example, 1500
            // becomes 2048, and 8192 is kept as it is. The buffer size affects only how the file
            // is read, never the digest.
            if (bufferSize % 1024 > 0) {
                bufferSize = (bufferSize / 1024 + 1) * 1024;
            }
            int len;
            byte[] buffer = new byte[bufferSize];
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, bufferSize)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
            return CommonUtils.toHexString(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            closeQuietly(in);
        }
        return null;
    }

    /**
     * call the close IO stream safe.
     * @param closeable The closed stream
     */
    public static void closeQuietly(Closeable closeable) {
        // Null is accepted, so callers can pass streams that were never opened.
        if (null == closeable)
        {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copy the asset to the target path.
     * @param assetManager the manager of asset
     * @param assetName the name of asset. note : the asset is in assets path word
     * @param targetPath the target path.
     * @param targetName the name of the target.
     * @return the result of the copy operator
     */
    public static String copyAssetToFile(AssetManager assetManager,
                                         String assetName, String targetPath, String targetName) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        File targetFile = null;
        try {
            inputStream = assetManager.open(assetName);
            targetFile = new File(targetPath, targetName);
            fileOutputStream = new FileOutputStream(targetFile);
            byte[] buffer = new byte[4096];
            int length = -1;
            while ((length = inputStream.read(buffer)) != (-1)) {
                fileOutputStream.write(buffer, 0, length);
            }
            fileOutputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            closeQuietly(inputStream);
            closeQuietly(fileOutputStream);
        }
        if ((targetFile != null) && targetFile.exists()) {
            return targetFile.getPath();
        }
        return null;
    }

    /**
     * Copy the asset to the path in the name specified, must ensure the name is right, or will made an error. <br/>
     * note : will delete the exists file when exist.
     * @param context the context used for get asset, should not be null.
     * @param assetName the asset name
     * @param targetPath the dir name.
     * @return file path or null when error
     */
    public static String copyAssetOverwrite(Context context, String assetName, String targetPath) {
        InputStream src = null;
        OutputStream os = null;
        try {
            src = context.getAssets().open(assetName);
            // The asset is copied into "<assetName>.temp" first. An existing destination is
            // therefore only removed after the whole copy has been written.
            String dst = assetName + ".temp";
            File tempFile = new File(targetPath, dst);
            if(!isPathExists(targetPath)) {
                makeDirectories(targetPath);
            }
            os = new FileOutputStream(tempFile);
            byte[] buff = new byte[4096];
            int len;
            while ((len = src.read(buff)) != -1) {
                os.write(buff, 0, len);
            }
            os.flush();
            File dstFile = new File(targetPath, assetName);
            // The old destination is removed before the rename. If the rename then fails, neither
            // the old file nor the new one is left under the destination name.
            if (dstFile.exists()) {
                dstFile.delete();
            }
            if (tempFile.renameTo(dstFile)) {
                return dstFile.getPath();
            }
            return null;
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        } finally {
            closeQuietly(src);
            closeQuietly(os);
        }
    }

    /**
     * Copy the file to other path by stream.
     * note : the srcPath maybe exists asset file path, and may not.
     * @param srcPath the src file path
     * @param dstPath the dest file path
     * @return the dest file path
     */
    public static String copyFileStream(String srcPath, String dstPath) {
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return null;
        }

        File dstFile = new File(dstPath);
        String parentPath = dstFile.getParent();
        File parentFile = new File(parentPath);
        // Missing parent directories of the destination are created before opening it.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        byte temp[] = new byte[4096];
        try {
            inputStream = new FileInputStream(srcFile);
            outputStream = new FileOutputStream(dstFile);
            int length = 0;
            while ((length = inputStream.read(temp, 0, 4096)) > 0) {
                if (length > 0) {
                    outputStream.write(temp, 0, length);
                }
            }
            outputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return dstPath;
    }

    /**
     * Copy the file to other path use faster mode.
     * note : the srcPath maybe exists asset file path, and may not.
     * @param srcPath the src file path
     * @param dstPath the dest file path
     * @return the dest file path
     */
    public static String copyFileFast(String srcPath, String dstPath) {
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return null;
        }
        Log.i("FileUtils","copy file start:" + srcPath);
        File dstFile = new File(dstPath);
        // An existing destination is deleted, so the copy always starts from an empty file.
        if(dstFile.exists()){
            dstFile.delete();
        }
        String parentPath = dstFile.getParent();
        File parentFile = new File(parentPath);
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputStream = new FileInputStream(srcFile);
            outputStream = new FileOutputStream(dstFile);
            inputChannel = inputStream.getChannel();
            outputChannel = outputStream.getChannel();
            long fileSize = inputChannel.size();
            long copySize = 10 * 1024 * 1024;
            if (fileSize == 0)
            {
                if(!dstFile.exists()){
                    dstFile.createNewFile();
                }
            }
            else {
                // A zero-length file never reaches this branch, because a buffer of capacity 0
                // would make read return 0 instead of -1 and the loop below would never end.
                // Otherwise the buffer is the file size, capped at 10 MiB. For example, a
                // 3,000-byte file gets a 3,000-byte buffer, and a 50 MiB file gets 10,485,760
                // bytes.
                ByteBuffer buffer = ByteBuffer.allocateDirect(copySize > fileSize ? (int) fileSize : (int)copySize);
                // read returns -1 at end of file. flip switches the buffer to draining what was
                // just read, and clear readies it for the next read.
                while (inputChannel.read(buffer) > -1) {
                    buffer.flip();
                    outputChannel.write(buffer);
                    buffer.clear();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            dstPath = null;
        }finally {
            Log.i("FileUtils","copy file finish:" + srcPath);
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            closeQuietly(inputChannel);
            closeQuietly(outputChannel);
        }
        return dstPath;
    }

    /**
     * Copy directory to other directory recurse.
     * @param srcPath the src path.
     * @param dstPath the dest path.
     * @return whether copy success
     */
    public static boolean copyDirectory(String srcPath, String dstPath) {
        try {
            File targetFile = new File(dstPath);
            if(!targetFile.exists()){
                if(!targetFile.mkdirs()){
                    return false;
                }
            }

            File curDir = new File(srcPath);
            String[] filenames = curDir.list();
            if(filenames == null){
                return true;
            }
            for(String filename : filenames){
                File cur;
                // The source child path avoids a doubled separator when srcPath already ends with
                // one.
                if(srcPath.endsWith(File.separator)) {
                    cur = new File(srcPath + filename);
                } else {
                    cur = new File(srcPath + File.separator + filename);
                }
                if (cur.isDirectory()) {
                    if (!copyDirectory(srcPath + "/" + filename,
                            dstPath + "/" + filename)) {
                        return false;
                    }
                } else {
                    // A non-readable file entry aborts the copy with false. Files already copied
                    // stay in the destination.
                    if (!cur.exists()) {
                        return false;
                    }
                    if (!cur.isFile()) {
                        return false;
                    }
                    if (!cur.canRead()) {
                        return false;
                    }

                    if (copyFileFast(cur.getAbsolutePath(),dstPath + "/" + cur.getName()) == null) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * make the path recurse. (Not the same to Window cmd mkdir)
     * @param path the full path will be checked and maked.
     * @return the maked full path.
     */
    public static String makeDirectories(String path) {
        try{
            File dir = new File(path);
            if (dir.exists()){
                return path;
            }
            // The missing parent chain is built recursively, and then this level is made. When the
            // parent already existed, the absolute path is returned; otherwise the path is
            // returned as given. For a path with no parent, getParentFile is null, and the
            // exception is caught so the path is returned unchanged.
            if (dir.getParentFile().exists()){
                //如果上一级目录存在，创建下一级
                dir.mkdir();
                return dir.getAbsolutePath();
            }else{
                //创建上一级目录
                makeDirectories(dir.getParentFile().getAbsolutePath());
                dir.mkdir();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * create the file recurse.
     * @param f the file will be created.
     * @return the result for create file, return true when created and return false for other.
     */
    public static boolean createFile(File f) {
        try {
            // The missing parent directories are created first, since createNewFile fails without
            // them.
            if (!f.getParentFile().exists()) {
                makeDirectories(f.getParentFile().getAbsolutePath());
            }
            // True is returned even when the file already existed, because the result of
            // createNewFile is not checked.
            f.createNewFile();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * delete the path not the same to recyle bin to delete the file.
     * means every file will be deleted once.
     * @param filePath the full path
     * @return true when the path is exists and delete success and return false for other.
     */
    public static boolean deletePath(String filePath) {
        File file = new File(filePath);
        // A missing path gives false, whether it was meant as a file or as a directory.
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return  deleteFile(filePath);
        } else {
            return deleteDirectory(filePath);
        }
    }

    /**
     * delete the file.
     * @param filePath the file full path.
     * @return true when the file is exists and delete success or false for otherwise.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Directories are rejected here; deletePath handles them instead.
        if (file.exists() && file.isFile()) {
            return file.delete();
        }
        return false;
    }

    /**
     * list the files in the path with prefix filter and suffix filter  <br/>
     * note: the prefix and suffix can be empty for no filter control in prefix or suffix control
     * @param path the search path
     * @param prefix the file prefix
     * @param suffix the file suffix
     * @return the first level sub file is match the prefix and suffix
     */
    public static File[] listFilesByPrefixSuffix(String path, final String prefix, final String suffix) {
        File dirFile = new File(path);
        File[] files = dirFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matching ignores case. The name, prefix and suffix are all lowered with
                // Locale.ENGLISH.
                name = name.toLowerCase(Locale.ENGLISH);
                boolean isMatched = true;

                if (!TextUtils.isEmpty(prefix)) {
                    isMatched = name.startsWith(prefix.toLowerCase(Locale.ENGLISH));
                }

                if (!isMatched) {
                    return false;
                }

                if (!TextUtils.isEmpty(suffix)) {
                    isMatched = isMatched && name.endsWith(suffix.toLowerCase(Locale.ENGLISH));
                }

                return isMatched;
            }
        });
        // No matching entries, or a path that cannot be listed, gives null rather than an empty
        // array.
        if (files == null || files.length == 0) {
            return null;
        }
        return files;
    }

    /**
     * get the short name of the file name
     * @param filePath the full file name
     * @return the short name of the file full name.
     */
    public static String getFileName(String filePath){
        return new File(filePath).getName();
    }

    /**
     * get the size the file with the type.
     * @param filePath The file path
     * @param type format of the size 1 b,2 kb,3 mb,4 gb, other types give 0
     * @return the size the file with the right format.
     */
    public static double getFormattedSize(String filePath, int type){
        double fileSize = 0;
        long size = 0;
        File file = new File(filePath);
        if (!file.exists())
        {
            return fileSize;
        }
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // The size is taken from the length of the file.
                size = file.length();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (size == 0){
            return fileSize;
        }
        // Each result is rounded to two decimals and then parsed back to a double. For example,
        // 1536 bytes with type 2 gives 1536 / 1024 = 1.5. Any type outside 1..4 gives 0.
        NumberFormat df = TextFormats.createFormat("#.00");
        switch (type) {
            case 1:
                fileSize = Double.valueOf(df.format(size));
                break;
            case 2:
                fileSize = Double.valueOf(df.format((double) size / 1024));
                break;
            case 3:
                fileSize = Double.valueOf(df.format((double) size / (1024 * 1024)));
                break;
            case 4:
                // 1024 * 1024 * 1024 = 1,073,741,824, which still fits in an int.
                fileSize =  Double.valueOf(df.format((double) size / (1024*1024*1024)));
                break;
            default:
                break;
        }
        return fileSize;
    }

    /**
     * list the full files recurse
     * @param filePath the full root path where will be listed.
     * @param files the array list will save all.
     * @return the array list will be returned , or return the created array.
     */
    public static ArrayList<File> listAllFiles(String filePath,ArrayList<File> files){
        // A null list is replaced by a new one. Every recursive call adds to the same list, and
        // directories themselves are never added, only their files.
        if(files == null){
            files = new ArrayList<>();
        }
        if(TextUtils.isEmpty(filePath)) {
            return files;
        }
        File file = new File(filePath);
        if (!file.exists()){
            return files;
        }
        File[] file_list = file.listFiles();
        if(file_list != null && file_list.length > 0 ){
            for(File temp_file:file_list){
                if(temp_file.isDirectory()){
                    listAllFiles(temp_file.getAbsolutePath(),files);
                }else{
                    files.add(temp_file);
                }
            }
        }
        return files;
    }

    /**
     * get the md5 value of the src string.
     * @param src the src string
     * @return the md5 value, or the src string when MD5 is unavailable.
     */
    public static String getStringMd5(String src){
        String value = src;
        try {
            StringBuilder builder = new StringBuilder();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // This uses the platform default charset. A null src throws here, because only
            // NoSuchAlgorithmException is caught.
            byte[] bytes = digest.digest(src.getBytes());

            int i;
            // Each byte becomes exactly two lowercase hex digits. A negative byte is shifted into
            // 0..255, so -1 gives 255, which is "ff". Values below 16 get a leading zero, so 10
            // gives "0a". An MD5 result is therefore always 32 characters.
            for (byte aByte : bytes) {
                i = aByte;
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(i));
            }
            value = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // keep the src string
        }
        return value;
    }

    /**
     * check the md5 value of the file path
     * @param sourcePath the src file path
     * @param md5 the compared md5
     * @return whether md5 match
     */
    public static boolean checkMd5(File sourcePath, String md5) {
        boolean isMd5Right = false;

        // An empty expected value never matches, so the file is not hashed at all.
        if (TextUtils.isEmpty(md5)) {
            return false;
        }
        String czMd5 = FileUtils.getFileMd5(sourcePath, 8192);
        // Comparing without case lets either upper- or lowercase expected values match. When
        // getFileMd5 returns null, for a directory or a missing file, the result is false.
        if (md5.equalsIgnoreCase(czMd5)) {
            isMd5Right = true;
        }

        return isMd5Right;
    }

    /**
     * read all the file lines to the list.
     * note : reading stops at the first empty line.
     * @param fileName the file full name
     * @return the all lines in the file.
     */
    public static LinkedList<String> readLines(String fileName) {
        LinkedList<String> lines = new LinkedList<>();
        File file = new File(fileName);
        if (!file.exists()) {
            return null;
        }

        BufferedReader reader = null;
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);
            String line;
            while (true) {
                line = reader.readLine();
                // readLine returns null at end of file, and TextUtils.isEmpty treats null as
                // empty. So this single test ends reading both at end of file and at the first
                // blank line. Any lines after a blank line are never returned.
                if (TextUtils.isEmpty(line)) {
                    break;
                }
                lines.add(line);
            }
        } catch (Exception e) {
            /* return the lines read so far */
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    /* do nothing */
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    /* do nothing */
                }
            }
        }
        return lines;
    }

    /**
     * read the file to the string use the encoding
     * @param file read the file
     * @param encoding the file encoding
     * @return the string of the file, null for unable or others.
     */
    public static String readFileToString(File file,String encoding) {
        if (TextUtils.isEmpty(encoding)) {
            encoding = "UTF-8";
        }
        if(!file.exists()) {
            return null;
        }
        String content = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            int length = inputStream.available();
            // An empty file returns "" instead of null. Null is kept for a missing file or a read
            // error.
            if(length == 0)
            {
                return "";
            }
            byte[] bytes = new byte[length];
            int offset = 0;
            int read;
            while (offset < length && (read = inputStream.read(bytes, offset, length - offset)) != -1) {
                offset += read;
            }
            content = new String(bytes, 0, offset, encoding);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            closeQuietly(inputStream);
        }
        return  content;
    }

    /**
     * rename file
     * @param oldName the full old name
     * @param newName the full new name
     */
    public static void renameFile(String oldName, String newName){
        if (TextUtils.isEmpty(oldName) || TextUtils.isEmpty(newName))
        {
            return;
        }
        // Equal names are a no-op. The result of the rename is not reported to the caller.
        if (oldName.equals(newName))
        {
            return;
        }
        File oldFile = new File(oldName);
        File newFile = new File(newName);
        oldFile.renameTo(newFile);
    }

    /**
     * write the stream to the file, the exists file will be deleted first.
     * note : the input stream will be closed.
     * @param inputStream the src stream
     * @param filePath the dest file path
     * @return the dest file path or null when error
     */
    public static String writeStreamToFile(InputStream inputStream, String filePath) {
        File file = new File(filePath);
        // An existing file is deleted so the output starts empty. The input stream is closed on
        // every path out of this method.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer, 0, 4096)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return filePath;
    }

    /**
     * Helper class for random access files.
     * <p>
     * Divides a file into blocks of a fixed size and reads them by index.
     */
    public final static class RandomAccessBlocks extends ToggleRunner {
        public File file;
        public RandomAccessFile raf;
        public long length;
        /**
         * The size of blocks to divide file
         */
        public final int blockSize = 512;

        public RandomAccessBlocks(String filePath) {
            super(0);
            file = new File(filePath);
        }

        @Override
        public final void onStartChecked() throws IOException {
            if (!file.exists()) {
                throw new FileNotFoundException(new StringBuilder("file not found ")
                        .append(file.getAbsolutePath()).toString());
            }
            try {
                raf = new RandomAccessFile(file, "rw");
                // The length is captured once at start, so getBlockCount and readBlock do not see
                // later growth or truncation of the file.
                length = raf.length();
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                throw e;
            }
        }

        @Override
        public final void onStopChecked() {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The file is cleared on stop, so starting this same instance again would fail at the
            // exists check.
            raf = null;
            file = null;
        }

        /**
         * How many blocks are in this file?
         *
         * @return The number of blocks
         */
        public int getBlockCount() {
            // This is ceiling division, so a partial last block still counts. For example, a
            // length of 1300 gives 1300 / 512 = 2, plus 1 for the 276-byte remainder, for 3
            // blocks. A length of 0 gives 0 blocks.
            return (int) (length / blockSize) + (length % blockSize > 0 ? 1 : 0);
        }

        /**
         * Read specific block from this file
         *
         * @param blockIdx The 0-based index of the block; negative values are not
         *                 allowed
         * @return The array of bytes or null when there is no block or the read fails
         */
        public byte[] readBlock(int blockIdx) {
            byte[] data = null;
            // A block index whose offset is at or past the end returns null. With a length of
            // 1300, index 2 starts at 1024 and is read, while index 3 starts at 1536 and returns
            // null.
            if (length == 0 || length - blockIdx * blockSize <= 0) {
                return null;
            }
            // Only the last block can be shorter than blockSize. With a length of 1300, index 2
            // reads min(512, 276) = 276 bytes.
            int toRead = Math.min(blockSize, (int)
                    (length - blockIdx * blockSize));
            byte[] buffer = new byte[toRead];
            try {
                raf.seek(blockIdx * blockSize);
                raf.read(buffer);
                data = buffer;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }
    } // class
}
