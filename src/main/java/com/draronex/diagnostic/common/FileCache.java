/*
 * Stores strings, byte arrays and serialized objects as files in a named directory under the app
 * cache dir, one file per key. open hands out one shared instance per directory and process.
 * Writes go through putBytes or putString: they first subtract the old file from the CacheStore
 * totals, then call CacheStore.put to evict the oldest files and count the new one. Reads go
 * through touch, which refreshes the file's time so eviction treats it as recently used. Reads
 * also enforce or strip an optional expiry header parsed by CacheHeader, and expired entries are
 * deleted when read.
 */
package com.draronex.diagnostic.common;

import android.content.Context;
import android.os.Process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class FileCache {
    /**
     * The key is the directory's absolute path plus "_" and the process id. Only open fills this
     * map.
     */
    public static HashMap<String, FileCache> instances = new HashMap<>();
    public CacheStore store;

    /**
     * Optional entry header: 13-digit save time in millis, '-', lifetime in seconds, then a space.
     */
    public static final class CacheHeader {
        /**
         * Data without a header never expires. Example: a header "0000000005000-10 " has its
         * leading zeros stripped to 5000, with a lifetime of 10 s, so the entry counts as expired
         * once the current millis exceed 5000 + 10000 = 15000.
         */
        public static boolean isExpired(byte[] data) {
            String[] parts;
            if (hasExpiryHeader(data)) {
                parts = new String[]{new String(copyRange(data, 0, 13)), new String(copyRange(data, 14, indexOfSpace(data)))};
            } else {
                parts = null;
            }
            if (parts == null || parts.length != 2) {
                return false;
            }
            String saveTime = parts[0];
            while (saveTime.startsWith("0")) {
                saveTime = saveTime.substring(1, saveTime.length());
            }
            long savedAt = Long.valueOf(saveTime).longValue();
            long lifetimeSeconds = Long.valueOf(parts[1]).longValue();
            if (System.currentTimeMillis() <= (lifetimeSeconds * 1000) + savedAt) {
                return false;
            }
            return true;
        }

        /**
         * Returns end-start bytes starting at start. If end runs past the data, the copy is
         * shorter and the tail stays zero. For example, 10 bytes with start 4 and end 12 gives 8
         * bytes, the last 2 of them zero. It throws when end < start.
         */
        public static byte[] copyRange(byte[] data, int start, int end) {
            int length = end - start;
            if (length >= 0) {
                byte[] copy = new byte[length];
                System.arraycopy(data, start, copy, 0, Math.min(data.length - start, length));
                return copy;
            }
            throw new IllegalArgumentException("" + start + " > " + end);
        }

        /**
         * Needs more than 15 bytes, '-' at index 13 and the first space after index 14, so that at
         * least one lifetime character sits between them. The digits themselves are not checked
         * here.
         */
        public static boolean hasExpiryHeader(byte[] data) {
            if (data != null && data.length > 15 && data[13] == 45 && indexOfSpace(data) > 14) {
                return true;
            }
            return false;
        }

        /**
         * Returns the index of the first space byte, or -1. Header parsing relies on this being
         * the space right after the lifetime.
         */
        public static int indexOfSpace(byte[] data) {
            for (int i = 0; i < data.length; i++) {
                if (data[i] == 32) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Holds the running totals and per-file times that drive size- and count-based eviction for
     * one directory.
     */
    public final class CacheStore {
        /**
         * Total bytes of the tracked files. It is adjusted by put, remove, untrack and eviction,
         * and seeded by CacheSizeLoader.
         */
        public final AtomicLong currentSize;
        public final AtomicInteger currentCount;
        public final Map<File, Long> fileTimes = Collections.synchronizedMap(new HashMap<>());
        public final long maxSize;
        public final int maxCount;
        public File directory;

        public CacheStore(File file) {
            this.directory = file;
            // 50,000,000 bytes. With maxCount at Integer.MAX_VALUE, eviction in practice is driven
            // only by size.
            this.maxSize = 50000000L;
            this.maxCount = Integer.MAX_VALUE;
            this.currentSize = new AtomicLong();
            this.currentCount = new AtomicInteger();
            // The scan runs asynchronously, so the totals may still be zero while the first puts
            // run.
            new Thread(new CacheSizeLoader(this)).start();
        }

        /**
         * Call only after the file is written, since its length is read here. Evicts oldest files
         * until one more fits under maxCount, then until size plus the new length fits under
         * maxSize or nothing tracked is left to evict.
         */
        public static void put(CacheStore cacheStore, File file) {
            for (int count = cacheStore.currentCount.get(); count + 1 > cacheStore.maxCount; count = cacheStore.currentCount.addAndGet(-1)) {
                cacheStore.currentSize.addAndGet(-cacheStore.evictOldest());
            }
            cacheStore.currentCount.addAndGet(1);
            long length = file.length();
            // The body is empty. Each iteration subtracts the evicted file's length in the update
            // clause and rereads the total.
            for (long size = cacheStore.currentSize.get(); size + length > cacheStore.maxSize && !cacheStore.fileTimes.isEmpty(); size = cacheStore.currentSize.addAndGet(-cacheStore.evictOldest())) {
            }
            cacheStore.currentSize.addAndGet(length);
            Long now = Long.valueOf(System.currentTimeMillis());
            file.setLastModified(now.longValue());
            cacheStore.fileTimes.put(file, now);
        }

        /**
         * The file name is the decimal hashCode of the key, so keys with equal hash codes share
         * one file.
         */
        public final File fileFor(String key) {
            return new File(this.directory, "" + key.hashCode());
        }

        /**
         * Returns the length of the file with the smallest recorded time, measured before
         * deletion, or 0 when nothing is tracked. Callers subtract this value from currentSize.
         */
        public final long evictOldest() {
            Long value;
            if (this.fileTimes.isEmpty()) {
                return 0L;
            }
            Set<Map.Entry<File, Long>> entrySet = this.fileTimes.entrySet();
            File file = null;
            // Iterating a synchronizedMap's entry set needs the map's own lock; without it,
            // concurrent puts could throw ConcurrentModificationException.
            synchronized (this.fileTimes) {
                Long oldestTime = null;
                for (Map.Entry<File, Long> entry : entrySet) {
                    if (file == null) {
                        file = entry.getKey();
                        oldestTime = entry.getValue();
                    } else if ((value = entry.getValue()).longValue() < oldestTime.longValue()) {
                        file = entry.getKey();
                        oldestTime = value;
                    }
                }
            }
            long length = file.length();
            // The record is dropped only when the file is actually gone, whether deleted now or
            // already missing.
            if (file.delete() || !file.exists()) {
                this.fileTimes.remove(file);
            }
            return length;
        }

        /**
         * Records the current time even when the file does not exist, so a read of a missing key
         * still adds an entry to fileTimes.
         */
        public final File touch(String key) {
            File fileFor = fileFor(key);
            Long now = Long.valueOf(System.currentTimeMillis());
            fileFor.setLastModified(now.longValue());
            this.fileTimes.put(fileFor, now);
            return fileFor;
        }
    }

    public FileCache(File file) {
        if (!file.exists() && !file.mkdirs()) {
            throw new RuntimeException("can't make dirs in " + file.getAbsolutePath());
        }
        this.store = new CacheStore(file);
    }

    public static String processSuffix() {
        return "_" + Process.myPid();
    }

    /**
     * Returns null when the file is missing, expired, unreadable or not deserializable. Otherwise
     * the header is stripped and the rest is read back with Java serialization.
     */
    public final Object getObject(String key) {
        byte[] data = null;
        boolean expired = false;
        RandomAccessFile randomAccessFile = null;
        try {
            File touch = this.store.touch(key);
            if (touch.exists()) {
                randomAccessFile = new RandomAccessFile(touch, "r");
                int length = (int) randomAccessFile.length();
                data = new byte[length];
                randomAccessFile.read(data);
                // The expiry check runs on the raw bytes, before any header is stripped.
                if (CacheHeader.isExpired(data)) {
                    data = null;
                    expired = true;
                } else if (CacheHeader.hasExpiryHeader(data)) {
                    data = CacheHeader.copyRange(data, CacheHeader.indexOfSpace(data) + 1, length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Deletion waits until after the file has been closed in the finally block.
        if (expired) {
            remove(key);
        }
        if (data != null) {
            ByteArrayInputStream byteArrayInputStream = null;
            ObjectInputStream objectInputStream = null;
            try {
                byteArrayInputStream = new ByteArrayInputStream(data);
                objectInputStream = new ObjectInputStream(byteArrayInputStream);
                return objectInputStream.readObject();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (byteArrayInputStream != null) {
                    try {
                        byteArrayInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null for missing, expired or unreadable entries. An unexpired value loses its
     * header, if it has one.
     */
    public final String getString(String key) {
        File touch = this.store.touch(key);
        if (!touch.exists()) {
            return null;
        }
        BufferedReader bufferedReader = null;
        String result = null;
        boolean expired = false;
        try {
            bufferedReader = new BufferedReader(new FileReader(touch));
            String content = "";
            String readLine;
            // readLine drops line terminators, so a multi-line value comes back joined without its
            // line breaks.
            while ((readLine = bufferedReader.readLine()) != null) {
                content = content + readLine;
            }
            if (CacheHeader.isExpired(content.getBytes())) {
                expired = true;
            } else {
                if (CacheHeader.hasExpiryHeader(content.getBytes())) {
                    // Cuts at the first space, which is the end of the header.
                    content = content.substring(content.indexOf(32) + 1, content.length());
                }
                result = content;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (expired) {
            remove(key);
        }
        return result;
    }

    /**
     * Any header must already be part of value; nothing here adds one.
     */
    public final void putBytes(String key, byte[] value) {
        File fileFor = this.store.fileFor(key);
        // Removes the old file's size and count first, so the put below does not count the same
        // key twice.
        untrack(fileFor);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(fileFor);
            fileOutputStream.write(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs in finally, so the file is counted even when the write failed partway, using
            // whatever length is on disk.
            CacheStore.put(this.store, fileFor);
        }
    }

    /**
     * Serializes the value in memory, then stores the bytes through putBytes under the same
     * accounting.
     */
    public final void putObject(String key, Serializable serializable) {
        ObjectOutputStream objectOutputStream = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(serializable);
            putBytes(key, byteArrayOutputStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                objectOutputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The totals drop only when the delete succeeds, but the time record is always removed.
     */
    public final boolean remove(String key) {
        File file = this.store.fileFor(key);
        long length = file.length();
        boolean deleted = file.delete();
        if (deleted) {
            this.store.currentSize.addAndGet(-length);
            this.store.currentCount.addAndGet(-1);
        }
        this.store.fileTimes.remove(file);
        return deleted;
    }

    /**
     * Subtracts the current file from the totals before a rewrite; a missing file only loses its
     * time record.
     */
    private void untrack(File file) {
        if (file.exists()) {
            this.store.currentSize.addAndGet(-file.length());
            this.store.currentCount.addAndGet(-1);
        }
        this.store.fileTimes.remove(file);
    }

    /**
     * Opens the default cache directory, named "ACache".
     */
    public static FileCache get(Context context) {
        return open(context, "ACache");
    }

    /**
     * Synchronized so that two threads cannot each create a FileCache for the same directory.
     */
    public static synchronized FileCache open(Context context, String name) {
        File file = new File(context.getCacheDir(), name);
        // getAbsoluteFile() is concatenated through its toString, which yields the same text as
        // getAbsolutePath() on the put below.
        FileCache fileCache = instances.get(file.getAbsoluteFile() + processSuffix());
        if (fileCache == null) {
            FileCache newCache = new FileCache(file);
            instances.put(file.getAbsolutePath() + processSuffix(), newCache);
            return newCache;
        }
        return fileCache;
    }

    /**
     * Writes through FileWriter with the platform default charset and a 1024-char buffer, then
     * counts the file in finally, as putBytes does.
     */
    public final void putString(String key, String value) {
        File fileFor = this.store.fileFor(key);
        untrack(fileFor);
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(fileFor), 1024);
            bufferedWriter.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.flush();
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            CacheStore.put(this.store, fileFor);
        }
    }
}
