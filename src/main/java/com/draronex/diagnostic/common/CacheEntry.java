package com.draronex.diagnostic.common;

/**
 * An entry that app.storage.CachedDbAccess keeps per id: a session's notification queue or its
 * handler.
 */
public interface CacheEntry {
}
