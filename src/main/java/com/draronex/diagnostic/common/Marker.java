package com.draronex.diagnostic.common;

/**
 * Marker interface of the entries that the per-client factories cache (see CacheEntry).
 */
public interface Marker extends CacheEntry {
}
