package com.draronex.diagnostic.common;

/**
 * Marker interface.
 */
public interface Marker {
}
