/*
 * Runs on the background thread that the CacheStore constructor starts. It seeds the store's byte
 * and file totals from the files already in its directory, and records each file's last-modified
 * time so evictOldest can order them.
 */
package com.draronex.diagnostic.common;

import java.io.File;
import java.util.Objects;

public final class CacheSizeLoader implements Runnable {
    public final FileCache.CacheStore store;

    public CacheSizeLoader(FileCache.CacheStore store) {
        this.store = store;
    }

    @Override // java.lang.Runnable
    public final void run() {
        File[] listFiles = this.store.directory.listFiles();
        // listFiles returns null when the directory is missing or cannot be read; the totals are
        // then left untouched.
        if (listFiles != null) {
            int totalSize = 0;
            int count = 0;
            for (File file : listFiles) {
                Objects.requireNonNull(this.store);
                totalSize = (int) (file.length() + totalSize);
                count++;
                this.store.fileTimes.put(file, Long.valueOf(file.lastModified()));
            }
            // The totals are written once, after the scan, with set rather than add.
            this.store.currentSize.set(totalSize);
            this.store.currentCount.set(count);
        }
    }
}
